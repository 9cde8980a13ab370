/*
 * Sends REST calls to a network proxy server to start, stop, query, delete and download per-device
 * traffic recordings of PCAP or HAR type. Each public operation builds a path and, for HAR, a JSON
 * filter describing the device's traffic, then hands it to sendRequestToNvProxyServer. That method
 * serializes the body with Jackson, runs a blocking OkHttp call and returns the response text or
 * writes it to a file. All state is static and shared across threads: one HTTP client, one JSON
 * mapper, and a map of per-server lock objects so calls to the same server run one at a time.
 */
package com.torlelin.cloudagent.api;

import com.torlelin.nvproxyserver.api.Classification;
import com.torlelin.nvproxyserver.api.HttpStatsAndModSessionDef;
import com.torlelin.service.common.ServiceUri;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudNvApi {

    /**
     * callTimeout bounds the whole call, from connecting through reading the response body, to
     * 3000 ms, so a download streaming longer than that fails and surfaces as the generic
     * RuntimeException below.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .callTimeout(Duration.ofMillis(3000L))
            .build();
    /**
     * computeIfAbsent yields one lock per key even under concurrent first use; nothing in this
     * class removes entries, so the map grows with each distinct ServiceUri used.
     */
    private static final Map<ServiceUri, Object> httpCallLocks = new ConcurrentHashMap<>(); //one lock per nv proxy server, calls to the same server are serialized
    /**
     * With WRITE_NULL_MAP_VALUES off, map entries whose value is null are left out of the JSON;
     * the empty default map still serializes as {}.
     */
    private static final ObjectMapper mapper = new ObjectMapper().configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
    private static final Logger log = LoggerFactory.getLogger(CloudNvApi.class);
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * HAR start, stop, delete, status and download all build their filter here: source IP is the
     * device, destination ports 80 and 443 as strings, destination IP an empty string.
     */
    private static Classification getClassificationArgFor(String deviceIP) {
        Classification c = new Classification();
        c.setSrcIp(deviceIP);
        c.setDstPort(Arrays.asList("80", "443"));
        c.setDstIp("");
        return c;
    }

    public static void startNetworkRecording(ServiceUri nvServerProxyRest, String deviceIP, CloudNvRecordingType type) {
        // Defaults collectHttpStats to true; for PCAP the flag has no effect.
        startNetworkRecording(nvServerProxyRest, deviceIP, type, true);
    }

    /**
     * @param collectHttpStats - used only for CloudNvRecordingType.HAR
     */
    public static void startNetworkRecording(ServiceUri nvServerProxyRest, String deviceIP, CloudNvRecordingType type, boolean collectHttpStats) {
        // A null type throws NullPointerException at the switch; the default branch only guards
        // enum constants other than PCAP and HAR.
        switch (type) {
            case PCAP:
                sendRequestToNvProxyServer(nvServerProxyRest, "/api/pcap/" + deviceIP + "/start", "POST");
                break;
            case HAR:
                // HAR start wraps the filter in a session definition with transparent proxy on and
                // content saving off, while the other HAR calls send the bare filter.
                HttpStatsAndModSessionDef arg = new HttpStatsAndModSessionDef();
                arg.setClassification(getClassificationArgFor(deviceIP));
                arg.setTransparentProxy(true);
                arg.setCollectHttpStats(collectHttpStats);
                arg.setHttpStatsSaveContent(false);
                sendRequestToNvProxyServer(nvServerProxyRest, "/api/httpstats/start", "POST", arg);
                break;
            default:
                throw new IllegalArgumentException("type should be pcap or har");
        }
    }

    public static void stopNetworkRecording(ServiceUri nvServerProxyRest, String deviceIP, CloudNvRecordingType type) {
        switch (type) {
            case PCAP:
                sendRequestToNvProxyServer(nvServerProxyRest, "/api/pcap/" + deviceIP + "/stop", "POST");
                break;
            case HAR:
                sendRequestToNvProxyServer(nvServerProxyRest, "/api/httpstats/stop", "POST", getClassificationArgFor(deviceIP));
                break;
            default:
                throw new IllegalArgumentException("type should be pcap or har");
        }
    }

    public static void deleteNetworkRecording(ServiceUri nvServerProxyRest, String deviceIP, CloudNvRecordingType type) {
        switch (type) {
            case PCAP:
                // Any failure here, including a non-2xx reply, is logged at debug level and
                // swallowed, so the call returns normally whether or not anything was deleted.
                try {
                sendRequestToNvProxyServer(nvServerProxyRest, "/api/pcap/" + deviceIP + "/delete", "POST");
                } catch(Exception e){
                    log.debug("in deleteNetworkRecording - {}", e.getMessage());
                }
                break;
            case HAR:
                try {
                    sendRequestToNvProxyServer(nvServerProxyRest, "/api/httpstats/delstatsdir", "POST", getClassificationArgFor(deviceIP));
                } catch(Exception e){
                    log.debug("in deleteNetworkRecording - {}", e.getMessage());
                }
                break;
            default:
                throw new IllegalArgumentException("type should be pcap or har");
        }
    }

    public static boolean isNetworkRecordingRunning(ServiceUri nvServerProxyRest, String deviceIP) {
        // Short-circuits: if PCAP reports running, HAR is not queried. An exception from either
        // query propagates rather than counting as not running.
        return isNetworkRecordingRunning(nvServerProxyRest, deviceIP, CloudNvRecordingType.PCAP) || isNetworkRecordingRunning(nvServerProxyRest, deviceIP, CloudNvRecordingType.HAR);
    }
    
    public static boolean isNetworkRecordingRunning(ServiceUri nvServerProxyRest, String deviceIP, CloudNvRecordingType type) {
        switch (type) {
            case PCAP:
                String pcapStatus = sendRequestToNvProxyServer(nvServerProxyRest, "/api/pcap/" + deviceIP + "/status", "GET");
                // Only a body equal to "true", ignoring case, counts as running; an empty body or
                // one with trailing whitespace such as "true\n" yields false.
                return "true".equalsIgnoreCase(pcapStatus);
            case HAR:
                String harStatus = sendRequestToNvProxyServer(nvServerProxyRest, "/api/httpstats/isrunning", "POST", getClassificationArgFor(deviceIP));
                return "true".equalsIgnoreCase(harStatus);
            default:
                // Unlike the other switches, the fallback here throws
                // UnsupportedOperationException.
                throw new UnsupportedOperationException("supported types are HAR and PCAP");
        }
    }

    public static String sendRequestToNvProxyServer(ServiceUri nvServerProxyRest, String url, String methodName) {
        return sendRequestToNvProxyServer(nvServerProxyRest, url, methodName, null);
    }

    public static String sendRequestToNvProxyServer(ServiceUri nvServerProxyRest, String url, String methodName, Object requestBodyObject) {
        return sendRequestToNvProxyServer(nvServerProxyRest, url, methodName, requestBodyObject, null);
    }

    /**
     * @param requestBodyObject - in case the API's method requires body, this field holds the object that will be serialized to json
     *                          with Jackson (and sent as request body)
     */
    public static String sendRequestToNvProxyServer(ServiceUri nvServerProxyRest, String url, String methodName, Object requestBodyObject, Path dumpResultTo) {
        if (nvServerProxyRest == null) {
            String msg = "Failed to open communication to nv proxy server. URI must not be null";
            log.error(msg);
            throw new RuntimeException(msg);
        }

        // Every path passed in this class begins with a slash and is appended directly to the
        // ServiceUri's string form.
        String serverUrl = nvServerProxyRest + url;

        // OkHttp's Request.Builder.method rejects a null body for methods such as POST, so a
        // missing body becomes an empty map, sent as {}. A GET given a non-null body is rejected
        // the other way, with IllegalArgumentException thrown before the lock and outside the
        // catch below.
        if (requestBodyObject == null && HttpMethod.requiresRequestBody(methodName)) {
            requestBodyObject = new HashMap<>(); //methods that require a body get an empty json object
        }

        RequestBody requestBody = null;
        if (requestBodyObject != null) {
            try {
                String jsonBody = mapper.writeValueAsString(requestBodyObject);
                requestBody = RequestBody.create(JSON, jsonBody);
            } catch (JsonProcessingException e) {
                log.error("sendRequestToNvProxyServer - could not serialize {}", requestBodyObject);
                throw new RuntimeException("sendRequestToNvProxyServer - could not serialize");
            }
        }

        Request request = new Request.Builder()
                .url(serverUrl)
                .method(methodName, requestBody)
                .build();

        // The lock is held for the full round trip, so a slow call can delay every other call to
        // the same server by up to the 3-second call timeout.
        synchronized (getLockForNvProxy(nvServerProxyRest)) {
            // try-with-resources closes the response and frees its connection even when an
            // exception is thrown.
            try (Response response = httpClient.newCall(request).execute()) {
                int responseCode = response.code();
                // The RuntimeException thrown here is caught by the catch below, so callers
                // receive only the generic message; the status code and body appear only in the
                // log.
                if (!response.isSuccessful()) {
                    String responseMsg = response.body().string();
                    log.error("sendRequestToNvProxyServer returned with error code {}, message {}", responseCode, responseMsg);
                    throw new RuntimeException(String.format("sendRequestToNvProxyServer returned with error code %d, message %s", responseCode, responseMsg));
                }

                // With a target path, the body is streamed to that file, overwriting any existing
                // one, and the path string is returned instead of the body.
                if (dumpResultTo != null) {
                    Files.copy(response.body().byteStream(), dumpResultTo, StandardCopyOption.REPLACE_EXISTING);
                    return dumpResultTo.toString();
                }

                return response.body().string();

            } catch (Exception e) {
                String errorMsg = String.format("Failed to open communication to nv proxy server at %s", nvServerProxyRest);
                log.error(errorMsg, e);
                throw new RuntimeException(errorMsg);
            }
        }
    }

    private static Object getLockForNvProxy(ServiceUri s) {
        return httpCallLocks.computeIfAbsent(s, k -> new Object());
    }

    /**
     * PCAP is fetched by GET with the device IP in the path and saved as .pcap; HAR is fetched by
     * POST with the traffic filter and saved as .zip.
     */
    public static String readNetworkRecordingFile(ServiceUri nvServerProxy, String deviceIP, CloudNvRecordingType type) throws IOException {
        String path, method, extension;
        Object requestBody;
        switch (type) {
            case PCAP:
                extension = ".pcap";
                path = String.format("/api/pcap/%s/downloadFile", deviceIP);
                method = "GET";
                requestBody = null;
                break;
            case HAR:
                extension = ".zip";
                path = "/api/httpstats/downloadhar";
                method = "POST";
                requestBody = getClassificationArgFor(deviceIP);
                break;
            default:
                throw new IllegalArgumentException("type should be pcap or har");
        }

        // The temp file is created before the request. It is deleted if the request fails, and on
        // success the caller owns it.
        Path savedFile = Files.createTempFile(null, extension);
        try {
            return sendRequestToNvProxyServer(nvServerProxy, path, method, requestBody, savedFile);
        } catch (RuntimeException e) {
            // Catching RuntimeException covers every failure sendRequestToNvProxyServer can raise,
            // since it declares no checked exceptions; an IOException from deleteIfExists would
            // replace the original error.
            Files.deleteIfExists(savedFile);
            throw e;
        }
    }
}
