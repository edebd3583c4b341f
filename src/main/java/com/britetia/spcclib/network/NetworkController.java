/*
 * The object returned for service id 6; its constructor stores neither argument, and the class has
 * no state.
 */
package com.britetia.spcclib.network;

import android.content.Context;

import spcc.system.service.aidl.ISpccSystemService;

public class NetworkController {
    
   
    public NetworkController(ISpccSystemService mServiceInterface, Context mContext){

	}
}
