/*
 * Holds a device's current region and language together with the lists of regions and languages it
 * supports, where each entry pairs a name with a display name; all values are set once by the
 * constructor and read through getters.
 */
package com.torlelin.cloudagent.api;

import java.io.Serializable;
import java.util.List;

public class LanguageAndRegionInfo implements Serializable {
  /**
   * Fixed version stamp that Java serialization checks when it reads a stream back.
   */
  private static final long serialVersionUID = 1L;
  private final String deviceRegion;
  private final String deviceLanguage;
  private final List<NameAndDisplayName> supportedRegions;
  private final List<NameAndDisplayName> supportedLanguages;

  /**
   * Stores the given lists by reference without copying them, so later changes the caller makes
   * show through the getters; null arguments stay null.
   */
  public LanguageAndRegionInfo(String deviceRegion, String deviceLanguage, List<NameAndDisplayName> supportedRegions, List<NameAndDisplayName> supportedLanguages) {
    this.deviceRegion = deviceRegion;
    this.deviceLanguage = deviceLanguage;
    this.supportedRegions = supportedRegions;
    this.supportedLanguages = supportedLanguages;
  }

  public String getDeviceRegion() {
    return deviceRegion;
  }

  public String getDeviceLanguage() {
    return deviceLanguage;
  }

  public List<NameAndDisplayName> getSupportedRegions() {
    return supportedRegions;
  }

  public List<NameAndDisplayName> getSupportedLanguages() {
    return supportedLanguages;
  }

  /**
   * Serializable so that entries can be serialized along with the enclosing object; its fields are
   * package-private final, set only by the constructor.
   */
  public static class NameAndDisplayName implements Serializable{
      private static final long serialVersionUID = 1L;
    final String name;
    final String displayName;

    public NameAndDisplayName(String name, String displayName) {
      this.name = name;
      this.displayName = displayName;
    }

    public String getName() {
      return name;
    }

    public String getDisplayName() {
      return displayName;
    }
  }
}
