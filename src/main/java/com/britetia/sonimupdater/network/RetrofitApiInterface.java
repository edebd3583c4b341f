package com.britetia.sonimupdater.network;

import d.d0;

import f.b_2;
import f.w.a_2;
import f.w.e_2;
import f.w.l;
import f.w.u;

public interface RetrofitApiInterface {

    @e_2
    b_2<d0> getAcknowledgeResponse(@u String url);

    @e_2
    b_2<d0> getAppDataResponse(@u String url);

    @e_2
    b_2<d0> getUpgradeAppDataResponse(@u String url);

    @e_2
    b_2<d0> retreiveToken(@u String url);

    @l
    b_2<d0> sendKeyAndImei(@u String url, @a_2 CipherKey param);
}
