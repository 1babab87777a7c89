/*
 * Reports a device's access state as an integer code through getCode.
 */
package com.ws.sdk.api;

public interface AccessStatus {
    int getCode();
}
