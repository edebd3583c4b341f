/*
 * Takes the service interface and a context; the constructor keeps neither.
 */
package com.britetia.spcclib.security;

import android.content.Context;

import spcc.system.service.aidl.ISpccSystemService;

public class SecurityController {

    public SecurityController(ISpccSystemService mServiceInterface, Context mContext) {
    }
}
