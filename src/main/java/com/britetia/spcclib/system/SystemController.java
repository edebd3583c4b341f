/*
 * Takes only the service interface, without a context, and stores nothing.
 */
package com.britetia.spcclib.system;

import spcc.system.service.aidl.ISpccSystemService;

public class SystemController {

    public SystemController(ISpccSystemService mServiceInterface) {
    }
}
