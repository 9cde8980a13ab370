/*
 * Carries one project's id and name, both fixed at construction, as a serializable value that the
 * server returns for the current user.
 */
package com.torlelin.cloudserver.api;

import java.io.Serializable;

/**
 * A project the current user belongs to.
 */
public class CloudServerProjectInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String name;

	public CloudServerProjectInfo(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
