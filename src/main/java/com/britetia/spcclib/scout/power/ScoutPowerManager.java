/*
 * The object returned for service id 15; its constructor stores neither argument, and the class
 * has no state.
 */
package com.britetia.spcclib.scout.power;

import android.content.Context;

import spcc.system.service.aidl.ISpccSystemService;

public class ScoutPowerManager {
    
    public ScoutPowerManager(ISpccSystemService mServiceInterface, Context mContext){

	}
}
