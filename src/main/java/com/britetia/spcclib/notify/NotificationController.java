/*
 * The object returned for service id 17; its constructor stores neither argument, and the class
 * has no state.
 */
package com.britetia.spcclib.notify;

import android.content.Context;

import spcc.system.service.aidl.ISpccSystemService;

public class NotificationController {
    
    public NotificationController(ISpccSystemService mServiceInterface, Context mContext){

	}
}
