/*
 * The object returned for service id 18; its constructor stores neither argument, and the class
 * has no state.
 */
package com.britetia.spcclib.profile;

import android.content.Context;

import spcc.system.service.aidl.ISpccSystemService;

public class ProfileController {

    public ProfileController(ISpccSystemService mServiceInterface,
            Context mContext) {
    }
}
