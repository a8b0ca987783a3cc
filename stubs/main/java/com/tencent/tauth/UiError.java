/*
 * Stand-in for the QQ SDK's UiError (com.tencent.tauth), which no registry serves: written from its caller
 * (LoginActivity), which only receives it. The sign-in stand-in hands one over when it cannot build its
 * answer.
 */
package com.tencent.tauth;

/**
 * Carries no errorCode, errorMessage or errorDetail, unlike the QQ SDK's UiError, which fills them
 * in.
 */
public class UiError {
}
