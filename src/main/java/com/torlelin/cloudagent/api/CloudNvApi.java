/*
 * Talks to a network-shaping server over two channels. One is a raw TCP socket that carries one
 * JSON command per connection. The other is an HTTP REST service on the neighbouring port, used to
 * control and download packet captures. Profile commands go out through sendReceive, and Gson
 * parses the JSON reply into small response holders; a non-zero errorcode becomes a
 * RuntimeException with the matching ErrorCode message. Successful apply and cancel calls record
 * or drop the device's profile in a static map, which getStats later reads to cap the byte totals
 * it reports.
 */
package com.torlelin.cloudagent.api;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudNvApi {

    /**
     * Bounds only the socket connect, at 10 s; the separate 30 s value below bounds each blocking
     * read of the reply.
     */
    private static final int NV_SERVER_SOCKET_CONN_TIMEOUT_IN_MILLIS = 10 * 1000;
    private static final int NV_SERVER_SOCKET_TIMEOUT_IN_MILLIS = 30 * 1000;

    private static final double BYTES_PER_MS_TO_KBITS_PER_SECOND = 7.8125; // 8 bits per byte * 1000 ms per sec / 1024 bits per kbit

    /**
     * Maps a device serial number to the profile last applied with success. applyProfile fills it,
     * cancelProfileApply empties it and getStats reads it. Being static, it is shared by every
     * caller and every server in the process, and a later entry for a serial replaces the earlier
     * one.
     */
    private static Map<String, CloudNvProfile> devicesActiveProfile = new HashMap<String, CloudNvProfile>();

    private static Logger log = LoggerFactory.getLogger(CloudNvApi.class);

    public enum ErrorCode {
        NO_ERROR(0),
        INVALID_FORMAT(1),
        UNKNOWN_COMMAND_DESCRIPTION(2),
        CAN_NOT_CONFIG_IP_DESCRIPTION(3),
        CAN_NOT_GET_STATISTICS_DESCRIPTION(4),
        CAN_NOT_REMOVE_IP_DESCRIPTION(5);

        /**
         * Indexed by the server's raw error number, so the order must match the enum values above:
         * entry 3 pairs with CAN_NOT_CONFIG_IP_DESCRIPTION(3).
         */
        private static String[] errorCodeMessages = new String[]{
                "NV server response: Success",
                "NV server response: Invalid request format",
                "NV server response: Unknown command code",
                "NV server response: Can not configure ip address",
                "NV server response: Can not get statistics",
                "NV server response: Can not remove ip address",
        };

        private final int value;

        ErrorCode(int newValue) {
            value = newValue;
        }

        public int getValue() {
            return value;
        }

        /**
         * Takes the raw int rather than an enum, so values outside 0..5 fall back to the generic
         * text instead of failing. This includes the -1 that callers pass for an unparsable reply.
         */
        public static String getMessage(int errorCode) {
            if (errorCode >= 0 && errorCode < errorCodeMessages.length) {
                return errorCodeMessages[errorCode];
            }
            return "Unknown error from NV server";
        }

    }

    /**
     * Opens a fresh socket per call and writes the request text as is. It returns every line the
     * server sends until the server closes its side, joined with the line breaks removed. A null
     * request or a non-numeric port fails before any connection. A failed connect raises
     * NVOpenConnectionException, while write, read and timeout failures become RuntimeException.
     */
    public static String sendReceive(String NvServerHostOrIp, String NvServerPort, String request) {
        if (request == null) {
            log.error("Failed to send request to nv server, request is empty");
            throw new RuntimeException("Failed to send request to nv server, request is null");
        }

        int port = -1;
        try {
            port = Integer.parseInt(NvServerPort);
        } catch (Exception e) {
            log.error("Failed to send request to nv server, port is not a number", e);
            throw new RuntimeException("Failed to send request to nv server, port is not numeric");
        }

        try (Socket socket = new Socket()) {

            // Open connection to Nv Server
            try {
                socket.connect(new InetSocketAddress(NvServerHostOrIp, port), NV_SERVER_SOCKET_CONN_TIMEOUT_IN_MILLIS);
                // With this read timeout, a server that never closes the stream makes readLine
                // fail after 30 s of silence, which surfaces as a receive error instead of
                // blocking forever.
                socket.setSoTimeout(NV_SERVER_SOCKET_TIMEOUT_IN_MILLIS);
            } catch (Exception e) {
                String msg = String.format("Failed to open communication to nv server at host=%s port=%s", NvServerHostOrIp, NvServerPort);
                log.error(msg);
                log.trace(msg, e);
                throw new NVOpenConnectionException(msg);
            }

            // Send request
            try {
                PrintWriter pr = new PrintWriter(socket.getOutputStream());
                pr.write(request);
                // PrintWriter buffers its output, so flush is what puts the command on the wire
                // before reading starts.
                pr.flush();
            } catch (Exception e) {
                String msg = String.format("Failed to send request=%s to nv server [host=%s, port=%s]", request, NvServerHostOrIp, NvServerPort);
                log.error(msg, e);
                throw new RuntimeException(msg);
            }

            // Get response
            StringBuilder builder = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                String input;
                // Reading ends only at end of stream, so the server has to close the connection
                // after its reply. A reply sent over two lines, such as {"a": and 1}, comes back
                // as {"a":1}.
                while ((input = br.readLine()) != null) {
                    builder.append(input);
                }
                return builder.toString();
            } catch (Exception e) {
                String msg = String.format("Failed to receive response from nv server [host=%s, port=%s] after request=%s was sent", NvServerHostOrIp, NvServerPort, request);
                log.error(msg, e);
                throw new RuntimeException(msg);
            }

        } catch (IOException e) {
            // Reached for an IOException from closing the socket after the inner blocks finish,
            // since each inner block already turns its own failures into unchecked exceptions.
            log.error("Socket issue", e);
            throw new RuntimeException(e);
        }
    }


    /**
     * All five arguments are required. The profile values go into the JSON unquoted, so each
     * getter must yield text that is a valid JSON number. The device's cached profile changes only
     * after the server answers with errorcode 0; any other reply leaves the cache as it was and
     * throws.
     */
    public static void applyProfile(String NvServerHostOrIp, String NvServerPort, String deviceSerialNumber, String deviceIP, CloudNvProfile profile) {

        if (NvServerHostOrIp == null || NvServerPort == null || deviceSerialNumber == null || deviceIP == null || profile == null) {
            throw new IllegalArgumentException();
        }

        String command = String.format(TEMPLATE_APPLY_PROFILE, deviceIP, deviceSerialNumber, profile.getInLatency() , profile.getInBandwidth(), profile.getInPacketLoss(),
                                        profile.getOutLatency(), profile.getOutBandwidth(), profile.getOutPacketLoss());

        String resultJson = CloudNvApi.sendReceive(NvServerHostOrIp, NvServerPort, command);
        // An empty reply makes Gson return null, which the check below reports through -1 as the
        // generic unknown-error message.
        ResponseCode rc = new Gson().fromJson(resultJson, ResponseCode.class);

        if (rc == null || rc.errorcode != ErrorCode.NO_ERROR.getValue()) {
            throw new RuntimeException(ErrorCode.getMessage(rc == null ? -1 : rc.errorcode));
        }

        setActiveProfileForDevice(deviceSerialNumber, profile);
    }

    /**
     * Removes the shaping for the device id on the server. Only on errorcode 0 does it forget the
     * cached profile, so later stats for that device are no longer capped.
     */
    public static void cancelProfileApply(String NvServerHostOrIp, String NvServerPort, String deviceSerialNumber) {

        if (NvServerHostOrIp == null || NvServerPort == null || deviceSerialNumber == null) {
            throw new IllegalArgumentException();
        }

        String command = String.format(TEMPLATE_CANCEL_PROFILE_APPLY, deviceSerialNumber);

        String resultJson = CloudNvApi.sendReceive(NvServerHostOrIp, NvServerPort, command);
        ResponseCode rc = new Gson().fromJson(resultJson, ResponseCode.class);

        if (rc == null || rc.errorcode != ErrorCode.NO_ERROR.getValue()) {
            throw new RuntimeException(ErrorCode.getMessage(rc == null ? -1 : rc.errorcode));
        }

        clearActiveProfileForDevice(deviceSerialNumber);
    }

    /**
     * Only the serial number is checked here; a null host or port is left for sendReceive to
     * reject. The returned object is the parsed stats, possibly changed in place by the profile
     * cap.
     */
    public static CloudNvStats getStats(String NvServerHostOrIp, String NvServerPort, String deviceSerialNumber) {
        log.trace(String.format("get stats of device=%s from nv server [host=%s port=%s]" , deviceSerialNumber, NvServerHostOrIp, NvServerPort));

        if (deviceSerialNumber == null) {
            throw new IllegalArgumentException();
        }

        String command = String.format(TEMPLATE_GET_STATS, deviceSerialNumber);
        String resultJson = CloudNvApi.sendReceive(NvServerHostOrIp, NvServerPort, command);
        ResponseGetStats resp = new Gson().fromJson(resultJson, ResponseGetStats.class);

        // The stats reply nests its code under result, so a missing result object counts as a
        // failure, the same as a null parse.
        if (resp == null || resp.result == null || resp.result.errorcode != ErrorCode.NO_ERROR.getValue()) {
            throw new RuntimeException(ErrorCode.getMessage(resp != null && resp.result != null? resp.result.errorcode : -1));
        }

        String str = String.format("successfully got stats of device=%s from nv server [host=%s port=%s]" , deviceSerialNumber, NvServerHostOrIp, NvServerPort);
        str += ", " + resp.data;
        log.trace(str);

        // Uses the profile cached by applyProfile. Devices without one, including any cancelled
        // through cancelProfileApply, get the server's numbers unchanged.
        fixNvStatsIfOverProfileBandwidthLimit(resp.data, devicesActiveProfile.get(deviceSerialNumber));

        return resp.data;
    }

    // Caps the reported totals so that the rates do not exceed the bandwidth of the active profile
    private static void fixNvStatsIfOverProfileBandwidthLimit(CloudNvStats statsToFix, CloudNvProfile profileToUse) {
        // Returns early when there is no profile or the timeframe is not positive, so no cap is
        // derived from an empty measuring window.
        if (profileToUse == null || statsToFix.timeframe <= 0) {
            return;
        }

        // Stays -1 when the profile bandwidth is not numeric, which the > 0 test below treats as
        // no limit; a zero limit is skipped the same way.
        Double profileDownloadBandwidth = -1.0;
        try {
            profileDownloadBandwidth = Double.parseDouble(profileToUse.getInBandwidth());
        } catch (NumberFormatException nfe) {
            log.debug("Error during fix nv stats. Could not convert in-bandwidth to double");
        }
        if (profileDownloadBandwidth > 0 && statsToFix.getDownloadRate() > profileDownloadBandwidth) {
            // Sets the byte total to the most the profile allows within the timeframe by inverting
            // the rate conversion. For a 1000 kbit/s limit over a 2000 ms timeframe, 1000 * 2000 /
            // 7.8125 = 256000 bytes. That is 128 bytes per ms, which the constant turns back into
            // 1000 kbit/s.
            statsToFix.incomingtotal = (long) (profileDownloadBandwidth * statsToFix.timeframe / BYTES_PER_MS_TO_KBITS_PER_SECOND);
        }

        Double profileUploadBandwidth = -1.0;
        try {
            profileUploadBandwidth = Double.parseDouble(profileToUse.getOutBandwidth());
        } catch (NumberFormatException nfe) {
            log.debug("Error during fix nv stats. Could not convert out-bandwidth to double");
        }
        // Applies the same cap to the outgoing direction, comparing the profile's out-bandwidth
        // with the upload rate.
        if (profileUploadBandwidth > 0 && statsToFix.getUploadRate() > profileUploadBandwidth) {
            statsToFix.outgoingtotal = (long) (profileUploadBandwidth * statsToFix.timeframe / BYTES_PER_MS_TO_KBITS_PER_SECOND);
        }
    }

    /**
     * Each template is filled with String.format and sent as one socket request. The server
     * answers with an errorcode object, which for getstatistics is wrapped under result.
     */
    public static final String TEMPLATE_GET_STATS = "{\"command\":\"getstatistics\", \"data\":{\"id\":\"%s\"}}";
    public static final String TEMPLATE_CANCEL_PROFILE_APPLY = "{\"command\":\"removeipconfig\", \"data\":{\"id\":\"%s\"}}";
    /**
     * The argument order is ip and id, then in latency, bandwidth and loss, then out latency,
     * bandwidth and loss, matching the format call in applyProfile.
     */
    public static final String TEMPLATE_APPLY_PROFILE =         "{\"command\":\"setipconfig\", \"data\":{ \"ip\":\"%s\",\"id\":\"%s\", \"inlatency\":%s, \"inbandwidth\":%s, \"inlostpackets\":%s, \"outlatency\":%s, \"outbandwidth\":%s, \"outlostpackets\":%s }}";

    /**
     * Gson fills errorcode from the reply key of the same name; a reply without that key leaves 0,
     * which the checks read as NO_ERROR.
     */
    public class ResponseCode {
        public int errorcode;
    }

    /**
     * Maps a reply shaped like {"result":{"errorcode":...},"data":{...}}, parsing data into
     * CloudNvStats by field name.
     */
    public class ResponseGetStats {
        public ResponseCode result;
        public CloudNvStats data;
    }

    /**
     * Ignores a null serial. applyProfile calls it after a confirmed apply, and it can also be
     * called directly to seed the cap without contacting the server.
     */
    public static void setActiveProfileForDevice(String deviceSerialNumber, CloudNvProfile profile) {
        if (deviceSerialNumber != null) {
            devicesActiveProfile.put(deviceSerialNumber, profile);
        }
    }

    public static void clearActiveProfileForDevice(String deviceSerialNumber) {
        if (deviceSerialNumber != null) {
            devicesActiveProfile.remove(deviceSerialNumber);
        }
    }

    /**
     * Returns null both for a null serial and for a device with no cached profile.
     */
    public static CloudNvProfile getActiveProfileForDevice(String deviceSerialNumber) {
        return deviceSerialNumber == null ? null : devicesActiveProfile.get(deviceSerialNumber);
    }

    /**
     * Probes with a getstatistics request for a made-up id. Any non-empty reply counts as
     * connected, even one carrying an error code, while any exception from sendReceive yields
     * false.
     */
    public static boolean isServerConnected(String NvServerHostOrIp, String NvServerPort) {
        if (NvServerHostOrIp == null || NvServerPort == null) {
            throw new IllegalArgumentException();
        }
        String command = String.format(TEMPLATE_GET_STATS, "BogusSerialNumber");
        try {
            String resultJson = CloudNvApi.sendReceive(NvServerHostOrIp, NvServerPort, command);
            return resultJson != null && !resultJson.isEmpty();
        } catch (RuntimeException rte) {
        }
        return false;
    }

    /**
     * Pcap control goes over HTTP to the REST port derived from the proxy port, with the device IP
     * as a path segment.
     */
    public static void startPcapCapture(String nvServerHostOrIp, String nvServerProxyPort, String deviceIP) {
        sendRequestToNvProxyServer(nvServerHostOrIp, nvServerProxyPort, "/api/pcap/" + deviceIP + "/start", "POST");
    }

    public static void stopPcapCapture(String nvServerHostOrIp, String nvServerProxyPort, String deviceIP) {
        sendRequestToNvProxyServer(nvServerHostOrIp, nvServerProxyPort, "/api/pcap/" + deviceIP + "/stop", "POST");
    }

    public static void deletePcapCaptureFile(String nvServerHostOrIp, String nvServerProxyPort, String deviceIP) {
        sendRequestToNvProxyServer(nvServerHostOrIp, nvServerProxyPort, "/api/pcap/" + deviceIP + "/delete", "POST");
    }

    public static boolean isPcapCaptureRunning(String nvServerHostOrIp, String nvServerProxyPort, String deviceIP) {
        String status = sendRequestToNvProxyServer(nvServerHostOrIp, nvServerProxyPort, "/api/pcap/" + deviceIP + "/status", "GET");
        // The body is compared ignoring case, so TRUE also counts, but any other reply, including
        // an empty one, means not running.
        return "true".equalsIgnoreCase(status);
    }

    /**
     * The REST service listens one port below the proxy port, so 8081 becomes 8080. Non-numeric
     * input is returned unchanged and goes into the URL as it is.
     */
    public static String convertProxyPortToProxyRestServerPortNumber(String proxyPortNumber) {
        try {
            int restServerPortNumber = Integer.parseInt(proxyPortNumber) - 1;
            return "" + restServerPortNumber;
        }
        catch (NumberFormatException e) {
            return proxyPortNumber;
        }
    }

    /**
     * Returns the response body with the line breaks removed. A null host or port fails before
     * connecting. A status other than 200 throws with that code, and I/O failures throw with the
     * host and port in the message. The finally block releases the reader and the connection on
     * every path.
     */
    public static String sendRequestToNvProxyServer(String nvServerHostOrIp, String nvServerProxyPort, String url, String methodName) {
        if (nvServerHostOrIp == null) {
            String msg = "Failed to open communication to nv proxy server. Host IP must not be empty";
            log.error(msg);
            throw new RuntimeException(msg);
        }
        if (nvServerProxyPort == null) {
            String msg = String.format("Failed to open communication to nv proxy server at host=%s. Proxy port must not be empty", nvServerHostOrIp);
            log.error(msg);
            throw new RuntimeException(msg);
        }

        HttpURLConnection connection = null;
        BufferedReader br = null;
        try{
            String serverUrl = "http://" + nvServerHostOrIp + ":" + convertProxyPortToProxyRestServerPortNumber(nvServerProxyPort) + url;
            connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            // Bounds only the connect step, at 3 s.
            connection.setConnectTimeout(3 * 1000);
            connection.setRequestMethod(methodName);

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log.error("sendRequestToNvProxyServer returned with error code {}", responseCode);
                // This RuntimeException is not an IOException, so it passes the catch below
                // unchanged and keeps the status code in its message.
                throw new RuntimeException("sendRequestToNvProxyServer returned with error code " + responseCode);
            }
            br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String output;

            while ((output = br.readLine()) != null) {
                sb.append(output);
            }

            return sb.toString();
        }
        catch (IOException e) {
            String errorMsg = String.format("Failed to open communication to nv proxy server at host=%s port=%s", nvServerHostOrIp, nvServerProxyPort);
            log.error(errorMsg, e);
            throw new RuntimeException(errorMsg);
        }
        finally {
            if (br != null) {
                try { br.close(); } catch (IOException e) {}
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Downloads the device's capture to the JVM temp directory as nv_pcap.<deviceIP>.pcap and
     * returns that path. A later download for the same IP overwrites the file, because
     * FileOutputStream truncates it. A non-200 status or an I/O failure throws RuntimeException,
     * and the finally block closes the streams and the connection.
     */
    public static String readPcapCaptureFile(String nvServerHostOrIp, String nvServerProxyPort, String deviceIP) {
        HttpURLConnection connection = null;
        final int BUFFER_SIZE = 10000;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        String tmpFolderPath = System.getProperty("java.io.tmpdir");
        String savedFilePath = tmpFolderPath + File.separator + "nv_pcap." + deviceIP + ".pcap";

        try {
            String serverUrl = "http://" + nvServerHostOrIp + ":" + convertProxyPortToProxyRestServerPortNumber(nvServerProxyPort) + "/api/pcap/" + deviceIP +"/downloadFile";
            connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setConnectTimeout(3 * 1000);
            connection.setRequestMethod("GET");

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log.error("readPcapCaptureFile returned with error code {}", responseCode);
                throw new RuntimeException("readPcapCaptureFile returned with error code " + responseCode);
            }

            inputStream = connection.getInputStream();

            outputStream = new FileOutputStream(savedFilePath);

            int bytesRead = -1;
            byte[] buffer = new byte[BUFFER_SIZE];
            // Copies in 10000-byte chunks until read returns -1, writing only the bytesRead bytes
            // of each chunk so that a short final read adds no stale data.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
            return savedFilePath;
        }
        catch (IOException e) {
            log.error("Error in readPcapCaptureFile", e);
            throw new RuntimeException("Error in readPcapCaptureFile:" + e.getMessage());

        }
        finally {
            if (outputStream != null) {
                try { outputStream.close(); } catch (IOException e) {}
            }
            if (inputStream != null) {
                try { inputStream.close(); } catch (IOException e) {}
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

}
