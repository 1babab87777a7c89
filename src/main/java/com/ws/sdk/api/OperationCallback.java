/*
 * Result callback: onSuccess, or onError with a message string.
 */
package com.ws.sdk.api;

public interface OperationCallback {
    void onSuccess();

    void onError(String msg);
}
