/*
 * Mutable holder of a package name, version and activity name; each setter returns this, so calls
 * chain, e.g. new PackageActivityVersion().setPackageName(p).setVersion(v), and unset fields stay
 * null.
 */
package com.torlelin.device;

public class PackageActivityVersion {
    private String packageName = null;
    private String version = null;
    private String activityName = null;


    public String getPackageName() {
        return packageName;
    }

    public PackageActivityVersion setPackageName(String packageName) {
        this.packageName = packageName;

        return this;
    }

    public String getVersion() {
        return version;
    }

    public PackageActivityVersion setVersion(String version) {
        this.version = version;

        return this;
    }

    public String getActivityName() {
        return activityName;
    }

    public PackageActivityVersion setActivityName(String activity) {
        this.activityName = activity;

        return this;
    }


}
