/*
 * Device manager entry point that hands out command, callback, per-device status and timer
 * objects. DeviceAccessInfo carries a device's access credentials and renders them as JSON.
 */
package com.ws.sdk.api;

import android.util.Base64;

import com.ws.sdk.impl.TimerApiImpl;
import com.ws.up.frame.UniId;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public interface IDeviceManager {
    class DeviceAccessInfo
    {
        public Map extras;
        public int version = 1; // 协议版本
        public UniId deviceId; // 设备ID
        public byte[] keyId = new byte[4]; // Key编号（4bytes）
        public byte[] accessKey; // 设备访问KEY

        @Override
        public String toString() {
            // extras go in first, so version, deviceID, keyID and accessKey override clashing
            // extras keys. extras and deviceId must be non-null. Both keys appear only when keyId
            // and accessKey are set.
            return new JSONObject(new HashMap(){
                {
                    putAll(extras);
                    put("version", version);
                    put("deviceID", deviceId.toUuid().toString());
                    if (keyId != null && accessKey != null)
                    {
                        put("keyID", Base64.encodeToString(keyId, Base64.NO_WRAP));
                        put("accessKey", Base64.encodeToString(accessKey, Base64.NO_WRAP));
                    }
                }
            }).toString();
        }
    }

    DeviceCommands getCommands();

    DeviceCallback getCallback();

    AccessStatus getStatus(UniId deviceId);

    TimerApiImpl getTimers();
}
