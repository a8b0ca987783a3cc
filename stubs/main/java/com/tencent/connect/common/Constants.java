/*
 * Stand-in for the QQ SDK's Constants (com.tencent.connect.common), which no registry serves: written from
 * its caller (LoginActivity.onActivityResult). The request codes of the SDK's sign-in screens; they only
 * need to differ from the app's own request codes.
 */
package com.tencent.connect.common;

public class Constants {
    public static final int REQUEST_LOGIN = 0x5101;
    public static final int REQUEST_APPBAR = 0x5102;
}
