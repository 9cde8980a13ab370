/*
 * Holds the descriptive fields of one iOS application as a serializable value, filled once through
 * the constructor; bundleVersion is the only field with a setter.
 */
package com.torlelin.cloudagent.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class IosApplicationInfo implements Serializable{
    /**
     * A fixed serialVersionUID lets data written by a differently compiled but compatible class
     * still deserialize.
     */
    private static final long serialVersionUID = 8455081411002419057L;
    private String bundleId;
    private String path;
    private boolean debug;
    private String version;
    private String bundleName;
    private String bundleDisplayName;
    private String bundleExecutable;
    private Collection<String> urlSchemes;
    private String bundleVersion;
    /**
     * HashMap is Serializable, but serializing this object still fails with
     * NotSerializableException if any value stored in the map is not.
     */
    private HashMap<String, Object> appInfoMap;

    public IosApplicationInfo(String bundleId, String path, boolean debug, String version, Collection<String> urlSchemes,
            String bundleName, String bundleDisplayName, String bundleExecutable, String bundleVersion,
            HashMap<String, Object> appInfoMap) {
        super();
        this.bundleId = bundleId;
        this.path = path;
        this.debug = debug;
        this.version = version;
        this.bundleName = bundleName;
        this.bundleDisplayName = bundleDisplayName;
        this.bundleExecutable = bundleExecutable;
        // urlSchemes is copied, so later changes to the caller's collection do not show here, and
        // a null collection throws NullPointerException; appInfoMap, by contrast, is kept by
        // reference.
        this.urlSchemes = new ArrayList<>(urlSchemes);
        this.bundleVersion = bundleVersion;
        this.appInfoMap = appInfoMap;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getPath() {
        return path;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns the internal list itself, so a caller can change this object's schemes through it.
     */
    public Collection<String> getUrlSchemes() {
        return urlSchemes;
    }

    public String getBundleName() {
        return bundleName;
    }

    public String getBundleDisplayName() {
        return bundleDisplayName;
    }

    public String getBundleExecutable() {
        return bundleExecutable;
    }

    public String getBundleVersion() {
        return bundleVersion;
    }

    public void setBundleVersion(String bundleVersion) {
        this.bundleVersion = bundleVersion;
    }

    public HashMap<String, Object> getAppInfoMap() {
        return appInfoMap;
    }

    @Override
    public String toString() {
        // Only bundleId, path, debug and version appear in the text; the other fields are left
        // out.
        return "{" +
                "bundleId='" + bundleId + '\'' +
                ", path='" + path + '\'' +
                ", debug=" + debug +
                ", version='" + version + '\'' +
                '}';
    }


}
