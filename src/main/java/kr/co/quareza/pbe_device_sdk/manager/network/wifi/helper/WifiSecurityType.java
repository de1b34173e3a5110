/*
 * Integer constants for Wi-Fi security types, 10 to 13, on a runtime-retained annotation type.
 */
package kr.co.quareza.pbe_device_sdk.manager.network.wifi.helper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface WifiSecurityType {
    int SECURITY_NONE = 10;
    int SECURITY_WEP = 11;
    int SECURITY_WPA_PSK = 12;
    int SECURITY_WPA_EAP = 13;
}
