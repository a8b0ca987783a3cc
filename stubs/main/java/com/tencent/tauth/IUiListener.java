/*
 * Stand-in for the QQ SDK's IUiListener (com.tencent.tauth), which no registry serves: written from its
 * caller (LoginActivity), which reads a JSONObject in onComplete.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();
}
