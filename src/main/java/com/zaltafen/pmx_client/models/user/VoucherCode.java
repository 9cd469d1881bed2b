package com.zaltafen.pmx_client.models.user;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Body of a voucher redemption request, {"code": code}.
 */
public class VoucherCode {

    @SerializedName("code")
    public String mCode;

    public String toJsonString() {
        // Gson omits a null code, giving {}.
        return new Gson().toJson(this);
    }
}
