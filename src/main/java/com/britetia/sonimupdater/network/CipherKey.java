package com.britetia.sonimupdater.network;

/**
 * Request body of sendKeyAndImei; Gson sends it as {"data": ...}.
 */
public class CipherKey {

    /**
     * Gson uses this field name as the JSON key, so renaming it changes the body.
     */
    private String data;

    public void setData(String data) {
        this.data = data;
    }
}
