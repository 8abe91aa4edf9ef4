// Stand-in for Xiaomi's account sign-in SDK (a sign-in service is not rebuilt here).
package com.xiaomi.account.openauth;

public class XMAuthericationException extends Exception {
    public XMAuthericationException(String message) {
        super(message);
    }
}
