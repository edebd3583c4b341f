/*
 * The object returned for service id 12; its constructor stores neither argument, and the class
 * has no state.
 */
package com.britetia.spcclib.scout.wifi;

import android.content.Context;

import spcc.system.service.aidl.ISpccSystemService;

public class ScoutWifiManager {
	

	
	
	public ScoutWifiManager(ISpccSystemService mServiceInterface, Context mContext){
		
	}

}
