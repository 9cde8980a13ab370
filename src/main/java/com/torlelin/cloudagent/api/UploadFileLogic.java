/*
 * Uploads a local file as a multipart POST to the server's fileUpload path and returns the
 * server-side path parsed from the reply. Each upload builds and closes its own HTTP client, with
 * no connection reuse, a 10000 ms socket timeout and a retry handler that logs its decisions. For
 * https targets it uses the shared trust configuration. A non-200 reply or an empty body becomes a
 * FileUploadException.
 */
package com.torlelin.cloudagent.api;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadFileLogic {

	/**
	 * This is the lifetime the one-argument upload passes on, sent as the timeout form field.
	 */
	public static final long DEFAULT_FILE_TTL = 600000L;
	
	private static final Logger log = LoggerFactory.getLogger(UploadFileLogic.class);
	
	private final HttpHost target;
	private final String agentPath;
	
	public UploadFileLogic(HttpHost target) { this(target, ""); }
	
	public UploadFileLogic(HttpHost target, String agentPath) {
		this.target = target;
		this.agentPath = agentPath;
	}
	
	/**
	 * secured picks the https or http scheme; agentPath defaults to empty, which makes the request
	 * path /remoting/fileUpload.
	 */
	public UploadFileLogic(String hostname, int port, boolean secured) { this(hostname, port, "", secured); }
	public UploadFileLogic(String hostname, int port, String agentPath, boolean secured) {
		this(new HttpHost(hostname, port, secured ? "https" : "http"), agentPath);
	}
	
	/**
	 * Every shorter overload delegates to the four-argument form, passing the default lifetime or
	 * null for the values it lacks.
	 */
	public String upload(File fileToUpload) throws IOException { return upload(fileToUpload, DEFAULT_FILE_TTL, null, null); }
	public String upload(File fileToUpload, long fileTtl) throws IOException { return upload(fileToUpload, fileTtl, null, null); }
	public String upload(File fileToUpload, long fileTtl, String alternativeName) throws IOException { return upload(fileToUpload, fileTtl, alternativeName, null); }
	public String upload(File fileToUpload, long fileTtl, String alternativeName, String fileMd5) throws IOException {
		
		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create()
                .setConnectionReuseStrategy(new NoConnectionReuseStrategy())
                .setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(10000).build())
                .setConnectionManagerShared(false)
                .evictExpiredConnections()
                .setRetryHandler(new DefaultHttpRequestRetryHandler() {
	                // Logs every decision, refusals included, so a warning line alone does not
	                // mean the request was resent.
	                @Override
	                public boolean retryRequest (IOException e, int i, HttpContext httpContext){
	                    boolean doRetry = super.retryRequest(e, i, httpContext);
	                    log.warn(String.format("Attempting retry of HTTP upload (%s)", doRetry));
	                    return doRetry;
	                }
	            });
        
		// Only https targets get the SSL context; plain http keeps the builder's default.
		if ("https".equals(target.getSchemeName())) {
			httpClientBuilder.setSSLContext(GlobalTrustConf.instance().getSslContext());
        }

        // The builder also picks up JVM system properties, such as proxy settings.
        httpClientBuilder.useSystemProperties();
		
        HttpPost request = new HttpPost(agentPath + "/remoting/fileUpload");
        // A null alternativeName falls back to the file's own name, and a null checksum is sent as
        // an empty string, so all three text fields are always present.
        request.setEntity(MultipartEntityBuilder.create()
        		.setMode(HttpMultipartMode.STRICT)
        		.addTextBody("name", alternativeName != null ? alternativeName : fileToUpload.getName())
        		.addTextBody("timeout", String.valueOf(fileTtl))
        		.addTextBody("fileMd5", fileMd5 == null ? "" : fileMd5)
        		.addBinaryBody("fileData", fileToUpload).build());
		
		// The client lives only for this call and is closed when execute returns or throws.
		try( CloseableHttpClient httpClient = httpClientBuilder.build() ) {
			
			return httpClient.execute(target, request, new BasicResponseHandler() {
				@Override
				public String handleResponse(HttpResponse response) throws IOException {
					final StatusLine statusLine = response.getStatusLine();
					final HttpEntity entity = response.getEntity();
					// Any status other than 200, other 2xx codes included, fails the upload. The
					// message then reads, for example, "Status 500 Internal Server Error",
					// followed by the body only if the body is non-empty and shorter than 1024
					// characters.
					if (statusLine.getStatusCode() != 200) {
						StringBuilder message = new StringBuilder()
								.append("Status ").append(statusLine.getStatusCode()).append(" ").append(statusLine.getReasonPhrase());
						if (entity != null) {
							String content = EntityUtils.toString(entity);
							if (content != null && !content.isEmpty() && content.length() < 1024) {
								message.append(": ").append(content);
							}
						}
						throw new FileUploadException(message.toString());
					}
					if (entity != null) {
						String s = handleEntity(entity);
						if (s != null && !s.isEmpty()) {
							// Strips everything up to and including the last colon on the first
							// line, since .* does not cross line breaks. For example, store:abc123
							// becomes abc123, and a:b:c becomes c.
							return s.replaceFirst(".*:", "");
						}
					}
					// This is reached for a 200 reply that has no entity or an empty body.
					throw new FileUploadException("No path returned for the uploaded file");
				}
			});
		}
	}
	
}
