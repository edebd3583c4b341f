/*
 * The object returned for service id 11; its constructor stores neither argument, and the class
 * has no state.
 */
package com.britetia.spcclib.scout.sim;

import android.content.Context;

import spcc.system.service.aidl.ISpccSystemService;

public class ScoutSimManager {
    
   
    
    
    public ScoutSimManager(ISpccSystemService mServiceInterface, Context mContext){
		
	}
}
