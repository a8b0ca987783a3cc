/*
 * Stand-in for iFlytek's ErrorCode (com.iflytek.cloud), which no registry serves: written from its callers
 * (the application and the screens compare init codes with SUCCESS).
 */
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
}
