/*
 * Receives whether a bind or unbind post was answered with HTTP 200.
 */
package com.cmcm.sdk.listener;

public interface BindCallback {
    void onResult(boolean succeeded);
}
