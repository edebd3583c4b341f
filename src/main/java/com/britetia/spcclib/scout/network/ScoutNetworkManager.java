/*
 * Reads the IMEI for a given slot from the system service as the wrapper for id 14; the context is
 * not kept.
 */
package com.britetia.spcclib.scout.network;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import spcc.system.service.aidl.ISpccSystemService;

public class ScoutNetworkManager {
	ISpccSystemService service;
	public ScoutNetworkManager(ISpccSystemService spccService, Context context){
		this.service = spccService;
	}



	public String getImei(int slotId) {
		// An empty string is returned when the remote call throws RemoteException; otherwise the
		// service's value is returned as it is.
		String str = "";

		try {
			str = service.getImei(slotId);
		} catch (RemoteException evt) {
			Log.e("SPCCScoutNetworkManager", " : getImei : "+evt.getMessage());
		}
		return str;
	}


}
