package com.britetia.sonimupdater.network;

import com.britetia.sonimupdater.utils.Constants;

import f.s;
import f.v.a.a_2;

public class RetrofitApiClient {
    private static s retrofitApiClient = null;
    public static s retrofitGetInstance() {
        if (retrofitApiClient == null) {
            s.b_2 builder = new s.b_2();
            builder.a("https://" + Constants.BASE_URL);
            builder.a(a_2.a());
            retrofitApiClient = builder.a();
            return retrofitApiClient;
        }
        return retrofitApiClient;
    }
}
