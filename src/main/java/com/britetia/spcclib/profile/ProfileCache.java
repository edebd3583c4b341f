/*
 * The object returned for service id 7. The constructor creates a CacheHolder, whose constructor
 * creates a HashMap, but neither object is stored in a field.
 */
package com.britetia.spcclib.profile;

import android.content.Context;

import spcc.system.service.aidl.ISpccSystemService;

import java.util.HashMap;

public class ProfileCache {

    private class CacheHolder {

        private CacheHolder() {
            new HashMap<String, Object>();
        }

    }

    public ProfileCache(ISpccSystemService mServiceInterface, Context mContext) {
        new CacheHolder();
    }

}
