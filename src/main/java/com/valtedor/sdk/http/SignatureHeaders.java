package com.valtedor.sdk.http;

import com.lzy.okgo.model.HttpHeaders;

import util.HmacUtils;

/**
 * The signature header of a device cloud request: the body parameters signed with the key.
 */
public final class SignatureHeaders {
    private SignatureHeaders() {
    }

    public static HttpHeaders build(String bodyParams, String key) {
        HttpHeaders headers = new HttpHeaders();
        headers.put("Signature", HmacUtils.hmacSha256Hex(bodyParams, key));
        return headers;
    }
}
