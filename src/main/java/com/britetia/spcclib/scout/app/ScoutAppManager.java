/*
 * Forwards an install request for a file name to the system service as the wrapper for id 10. The
 * context is not kept.
 */
package com.britetia.spcclib.scout.app;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import spcc.system.service.aidl.ISpccSystemService;

public class ScoutAppManager {
	ISpccSystemService service;
	public ScoutAppManager(ISpccSystemService spccService, Context context){
		this.service = spccService;
	}
	public void installApplication(String filename) {
		Log.d("SPCCScoutAppManager", "installApplication() " + filename);
		// A RemoteException is logged and not rethrown, so the caller gets no sign that the
		// install request failed.
		try {
			service.installApplication(filename);
		} catch (RemoteException e) {
			Log.d("SPCCScoutAppManager", "RemoteException "+e.getMessage());
		}
	}

}
