/*
 * Takes the service interface and a context; the constructor keeps neither.
 */
package com.britetia.spcclib.settings;

import android.content.Context;

import spcc.system.service.aidl.ISpccSystemService;

public class SettingsController {

    public SettingsController(ISpccSystemService mServiceInterface, Context mContext) {
    }
}
