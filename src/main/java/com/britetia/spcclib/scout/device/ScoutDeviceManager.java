/*
 * The object returned for service id 13; its constructor stores neither argument, and the class
 * has no state.
 */
package com.britetia.spcclib.scout.device;

import android.content.Context;

import spcc.system.service.aidl.ISpccSystemService;

public class ScoutDeviceManager {
	

	

	public ScoutDeviceManager(ISpccSystemService mServiceInterface, Context mContext){
			
	}
	

}
