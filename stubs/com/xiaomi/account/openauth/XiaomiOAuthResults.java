// Stand-in for Xiaomi's account sign-in SDK (a sign-in service is not rebuilt here).
package com.xiaomi.account.openauth;

public class XiaomiOAuthResults {
    private final String code;

    XiaomiOAuthResults(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
