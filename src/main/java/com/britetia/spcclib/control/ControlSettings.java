/*
 * Takes the service interface and a context, keeping neither one.
 */
package com.britetia.spcclib.control;

import android.content.Context;

import spcc.system.service.aidl.ISpccSystemService;

public class ControlSettings {

    public ControlSettings(ISpccSystemService mServiceInterface, Context mContext) {
    }
}
