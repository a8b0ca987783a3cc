/*
 * Stand-in for iFlytek's ErrorCode (com.iflytek.cloud), which no registry serves: written from its callers
 * (BaseApplication compares init codes with SUCCESS; the activities compare with 0).
 */
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
}
