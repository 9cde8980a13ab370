package com.torlelin.cloudagent.api;

public interface CloudApiNetworkTunnelingMode {
    enum NetworkTunnelingMode {
        // a license setup does not allow to use network tunneling
        NO_LICENSE("noLicense"),

        // there is no tunneling server nv profile configured
        TUNNELING_SERVER_NOT_CONFIGURED("tunnelingServerNotConfigured"),

        // the configured server is not a valid server.
        TUNNELING_SERVER_OFFLINE("tunnelingServerOffline"),

        // device wifi ssid != configured nv tunneling profile ssid
        DEVICE_WRONG_WIFI_SSID("deviceWrongWifiSsid"),

        // error during handling this mode
        ERROR("error"),

        OK("tunnelingOk");

        /**
         * The wire value differs from name(), for example OK maps to "tunnelingOk". Lookups by
         * string must use getValue.
         */
        private final String value;

        private NetworkTunnelingMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
