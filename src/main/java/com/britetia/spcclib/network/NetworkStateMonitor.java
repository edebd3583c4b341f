/*
 * The object returned for service id 1; it keeps no reference to the interface.
 */
package com.britetia.spcclib.network;

import spcc.system.service.aidl.ISpccSystemService;

public class NetworkStateMonitor {
	
	
	public NetworkStateMonitor(ISpccSystemService mServiceInterface){

	}

}
