// Stand-in for Xiaomi's account sign-in SDK (a sign-in service is not rebuilt here).
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;

import java.io.IOException;

public class XiaomiOAuthFuture<V> {
    private final Object answer;

    XiaomiOAuthFuture(Object answer) {
        this.answer = answer;
    }

    /**
     * Answers at once, where the SDK's call blocks until the user finishes signing in.
     */
    @SuppressWarnings("unchecked")
    public V getResult() throws OperationCanceledException, IOException, XMAuthericationException {
        if (answer instanceof String) {
            return (V) new XiaomiOAuthResults((String) answer);
        } else if (answer instanceof IOException) {
            throw (IOException) answer;
        } else if (answer instanceof XMAuthericationException) {
            throw (XMAuthericationException) answer;
        }
        throw new OperationCanceledException("sign-in cancelled");
    }
}
