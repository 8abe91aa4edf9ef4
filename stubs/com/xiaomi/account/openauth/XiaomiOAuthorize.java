// Stand-in for Xiaomi's account sign-in SDK (a sign-in service is not rebuilt here). It signs no
// one in: every sign-in ends as cancelled unless a test has set the answer with setAnswer.
package com.xiaomi.account.openauth;

import android.app.Activity;

public class XiaomiOAuthorize {
    private static Object answer;

    /** For tests only: a code (String) or an exception that the next sign-in ends with. */
    public static void setAnswer(Object codeOrException) {
        answer = codeOrException;
    }

    public XiaomiOAuthorize setAppId(long appId) {
        return this;
    }

    public XiaomiOAuthorize setRedirectUrl(String redirectUrl) {
        return this;
    }

    public XiaomiOAuthorize setScope(int[] scope) {
        return this;
    }

    public XiaomiOAuthFuture<XiaomiOAuthResults> startGetOAuthCode(Activity activity) {
        Object result = answer;
        answer = null;
        return new XiaomiOAuthFuture<>(result);
    }
}
