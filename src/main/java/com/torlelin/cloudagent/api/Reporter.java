/*
 * Immutable, serializable pair of a URL and an optional external URL. getExternalUrl falls back to
 * url when no external URL was given, so hasExternalUrl is the only way to tell. toString prints
 * the raw externalUrl, which may be null.
 */
package com.torlelin.cloudagent.api;

import java.io.Serializable;
import java.util.StringJoiner;

public class Reporter implements Serializable {
	
	private static final long serialVersionUID = -4843187084103380223L;
	private final String url;
	private final String externalUrl;
	
	public Reporter(String url) {
		this(url, null);
	}
	
	public Reporter(String url, String externalUrl) {
		super();
		this.url = url;
		this.externalUrl = externalUrl;
	}

	public String getUrl() {
		return url;
	}
	
	public String getExternalUrl() {
		return externalUrl != null ? externalUrl : url;
	}
	
	public boolean hasExternalUrl() {
		return externalUrl != null;
	}
	
	@Override
	public String toString() {
		return new StringJoiner(", ", Reporter.class.getSimpleName() + "[", "]")
			.add("url=" + url)
			.add("externalUrl=" + externalUrl)
			.toString();
	}
}
