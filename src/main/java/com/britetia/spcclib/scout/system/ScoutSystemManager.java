/*
 * Takes the service interface and a context; the constructor keeps neither.
 */
package com.britetia.spcclib.scout.system;

import android.content.Context;

import spcc.system.service.aidl.ISpccSystemService;

public class ScoutSystemManager {

    public ScoutSystemManager(ISpccSystemService mServiceInterface, Context mContext) {
    }
}
