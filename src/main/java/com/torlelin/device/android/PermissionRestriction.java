/*
 * Serializable bean that pairs a permission string with a Policy of KILL, UNINSTALL or IGNORE;
 * both fields stay null until their setters run.
 */
package com.torlelin.device.android;

import java.io.Serializable;

public class PermissionRestriction implements Serializable {
    public enum Policy {KILL, UNINSTALL, IGNORE}

    private String permission;

    private Policy policy;

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public Policy getPolicy() {
        return policy;
    }

    public void setPolicy(Policy policy) {
        this.policy = policy;
    }
}
