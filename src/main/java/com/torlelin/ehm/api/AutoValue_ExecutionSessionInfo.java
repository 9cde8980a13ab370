/*
 * Holds one immutable set of execution-session values behind the ExecutionSessionInfo getters, and
 * supplies the mutable Builder that collects them. A caller fills the Builder through chained
 * setters, seven of which reject null at once. autoBuild then checks that all eight required
 * values, dhmPort included, were set, and hands all twenty-one values to the private constructor
 * in field order. The built object only reads its final fields. equals, hashCode and toString
 * cover every value, and they handle the nullable ones without dereferencing null.
 */
package com.torlelin.ehm.api;

import com.torlelin.cloud.model.execution.ExecutionType;
import com.torlelin.cloudagent.api.FileRepositoryStatus;
import com.torlelin.cloudagent.api.stxw.BluetoothInfo;
import com.torlelin.commons.os.MobileOs;
import com.torlelin.service.common.ServiceUri;

import java.util.Map;
import java.util.Properties;

import javax.annotation.Nullable;

/**
 * The constructor is private, so instances come only from Builder.autoBuild, reached through
 * ExecutionSessionInfo.builder() and build().
 */
final class AutoValue_ExecutionSessionInfo extends ExecutionSessionInfo {

  private final String sessionId;
  private final String deviceId;
  private final MobileOs deviceOs;
  private final String deviceOsVersion;
  private final String deviceManufacturer;
  private final String dhmHost;
  /**
   * Primitive here, while the Builder keeps it as an Integer so that an unset port can be detected
   * before this value is filled in.
   */
  private final int dhmPort;
  private final String username;
  private final Long projectId;
  private final ExecutionType executionType;
  private final String audioInLine;
  private final String audioOutLine;
  private final FileRepositoryStatus fileRepositoryStatus;
  private final ServiceUri dockerServerUrl;
  /**
   * The map and the Properties below are stored as the references passed in, so changes the caller
   * later makes to those objects show through the getters and affect equals and hashCode.
   */
  private final Map<String, Object> appiumDesiredCapabilities;
  private final AppiumServerSecurity appiumServerSecurity;
  private final String jwtToken;
  private final Integer heapMemory;
  private final Properties automationProperties;
  private final BluetoothInfo bluetoothInfo;
  private final Boolean accessibilityTesting;
  /**
   * Kept equal to the value in ExecutionSessionInfo so serialized instances of both declarations
   * share one version number.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Does no checking itself; autoBuild has already enforced the required values. Arguments are
   * positional and many share the type String, so the call in autoBuild must keep this exact order
   * or values land in the wrong fields.
   */
  private AutoValue_ExecutionSessionInfo(
      String sessionId,
      String deviceId,
      MobileOs deviceOs,
      @Nullable String deviceOsVersion,
      @Nullable String deviceManufacturer,
      String dhmHost,
      int dhmPort,
      String username,
      Long projectId,
      ExecutionType executionType,
      @Nullable String audioInLine,
      @Nullable String audioOutLine,
      @Nullable FileRepositoryStatus fileRepositoryStatus,
      @Nullable ServiceUri dockerServerUrl,
      @Nullable Map<String, Object> appiumDesiredCapabilities,
      @Nullable AppiumServerSecurity appiumServerSecurity,
      @Nullable String jwtToken,
      @Nullable Integer heapMemory,
      @Nullable Properties automationProperties,
      @Nullable BluetoothInfo bluetoothInfo,
      @Nullable Boolean accessibilityTesting) {
    this.sessionId = sessionId;
    this.deviceId = deviceId;
    this.deviceOs = deviceOs;
    this.deviceOsVersion = deviceOsVersion;
    this.deviceManufacturer = deviceManufacturer;
    this.dhmHost = dhmHost;
    this.dhmPort = dhmPort;
    this.username = username;
    this.projectId = projectId;
    this.executionType = executionType;
    this.audioInLine = audioInLine;
    this.audioOutLine = audioOutLine;
    this.fileRepositoryStatus = fileRepositoryStatus;
    this.dockerServerUrl = dockerServerUrl;
    this.appiumDesiredCapabilities = appiumDesiredCapabilities;
    this.appiumServerSecurity = appiumServerSecurity;
    this.jwtToken = jwtToken;
    this.heapMemory = heapMemory;
    this.automationProperties = automationProperties;
    this.bluetoothInfo = bluetoothInfo;
    this.accessibilityTesting = accessibilityTesting;
  }

  @Override
  public String getSessionId() {
    return sessionId;
  }

  @Override
  public String getDeviceId() {
    return deviceId;
  }

  @Override
  public MobileOs getDeviceOs() {
    return deviceOs;
  }

  /**
   * The nullable getters return null when the matching Builder setter was never called or was
   * given null.
   */
  @Nullable
  @Override
  public String getDeviceOsVersion() {
    return deviceOsVersion;
  }

  @Nullable
  @Override
  public String getDeviceManufacturer() {
    return deviceManufacturer;
  }

  @Override
  public String getDhmHost() {
    return dhmHost;
  }

  @Override
  public int getDhmPort() {
    return dhmPort;
  }

  @Override
  public String getUsername() {
    return username;
  }

  @Override
  public Long getProjectId() {
    return projectId;
  }

  @Override
  public ExecutionType getExecutionType() {
    return executionType;
  }

  @Nullable
  @Override
  public String getAudioInLine() {
    return audioInLine;
  }

  @Nullable
  @Override
  public String getAudioOutLine() {
    return audioOutLine;
  }

  @Nullable
  @Override
  public FileRepositoryStatus getFileRepositoryStatus() {
    return fileRepositoryStatus;
  }

  @Nullable
  @Override
  public ServiceUri getDockerServerUrl() {
    return dockerServerUrl;
  }

  @Nullable
  @Override
  public Map<String, Object> getAppiumDesiredCapabilities() {
    return appiumDesiredCapabilities;
  }

  @Nullable
  @Override
  public AppiumServerSecurity getAppiumServerSecurity() {
    return appiumServerSecurity;
  }

  @Nullable
  @Override
  public String getJwtToken() {
    return jwtToken;
  }

  @Nullable
  @Override
  public Integer getHeapMemory() {
    return heapMemory;
  }

  @Nullable
  @Override
  public Properties getAutomationProperties() {
    return automationProperties;
  }

  @Nullable
  @Override
  public BluetoothInfo getBluetoothInfo() {
    return bluetoothInfo;
  }

  @Nullable
  @Override
  public Boolean getAccessibilityTesting() {
    return accessibilityTesting;
  }

  /**
   * Uses each value's own toString and prints an absent value as null, so a port of 4723 appears
   * as dhmPort=4723 and an unset deviceOsVersion as deviceOsVersion=null.
   */
  @Override
  public String toString() {
    return "ExecutionSessionInfo{"
        + "sessionId=" + sessionId + ", "
        + "deviceId=" + deviceId + ", "
        + "deviceOs=" + deviceOs + ", "
        + "deviceOsVersion=" + deviceOsVersion + ", "
        + "deviceManufacturer=" + deviceManufacturer + ", "
        + "dhmHost=" + dhmHost + ", "
        + "dhmPort=" + dhmPort + ", "
        + "username=" + username + ", "
        + "projectId=" + projectId + ", "
        + "executionType=" + executionType + ", "
        + "audioInLine=" + audioInLine + ", "
        + "audioOutLine=" + audioOutLine + ", "
        + "fileRepositoryStatus=" + fileRepositoryStatus + ", "
        + "dockerServerUrl=" + dockerServerUrl + ", "
        + "appiumDesiredCapabilities=" + appiumDesiredCapabilities + ", "
        + "appiumServerSecurity=" + appiumServerSecurity + ", "
        + "jwtToken=" + jwtToken + ", "
        + "heapMemory=" + heapMemory + ", "
        + "automationProperties=" + automationProperties + ", "
        + "bluetoothInfo=" + bluetoothInfo + ", "
        + "accessibilityTesting=" + accessibilityTesting
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    // The identity shortcut skips comparing all twenty-one values when an object is compared with
    // itself.
    if (o == this) {
      return true;
    }
    // Any ExecutionSessionInfo qualifies, not only this class, because the other side is read
    // through its getters.
    if (o instanceof ExecutionSessionInfo) {
      ExecutionSessionInfo that = (ExecutionSessionInfo) o;
      // Required values are compared without null guards since autoBuild guarantees them. Each
      // nullable value uses a ternary, so null matches only null. dhmPort is a primitive and is
      // compared with ==. The && chain stops at the first difference.
      return this.sessionId.equals(that.getSessionId())
           && this.deviceId.equals(that.getDeviceId())
           && this.deviceOs.equals(that.getDeviceOs())
           && (this.deviceOsVersion == null ? that.getDeviceOsVersion() == null : this.deviceOsVersion.equals(that.getDeviceOsVersion()))
           && (this.deviceManufacturer == null ? that.getDeviceManufacturer() == null : this.deviceManufacturer.equals(that.getDeviceManufacturer()))
           && this.dhmHost.equals(that.getDhmHost())
           && this.dhmPort == that.getDhmPort()
           && this.username.equals(that.getUsername())
           && this.projectId.equals(that.getProjectId())
           && this.executionType.equals(that.getExecutionType())
           && (this.audioInLine == null ? that.getAudioInLine() == null : this.audioInLine.equals(that.getAudioInLine()))
           && (this.audioOutLine == null ? that.getAudioOutLine() == null : this.audioOutLine.equals(that.getAudioOutLine()))
           && (this.fileRepositoryStatus == null ? that.getFileRepositoryStatus() == null : this.fileRepositoryStatus.equals(that.getFileRepositoryStatus()))
           && (this.dockerServerUrl == null ? that.getDockerServerUrl() == null : this.dockerServerUrl.equals(that.getDockerServerUrl()))
           && (this.appiumDesiredCapabilities == null ? that.getAppiumDesiredCapabilities() == null : this.appiumDesiredCapabilities.equals(that.getAppiumDesiredCapabilities()))
           && (this.appiumServerSecurity == null ? that.getAppiumServerSecurity() == null : this.appiumServerSecurity.equals(that.getAppiumServerSecurity()))
           && (this.jwtToken == null ? that.getJwtToken() == null : this.jwtToken.equals(that.getJwtToken()))
           && (this.heapMemory == null ? that.getHeapMemory() == null : this.heapMemory.equals(that.getHeapMemory()))
           && (this.automationProperties == null ? that.getAutomationProperties() == null : this.automationProperties.equals(that.getAutomationProperties()))
           && (this.bluetoothInfo == null ? that.getBluetoothInfo() == null : this.bluetoothInfo.equals(that.getBluetoothInfo()))
           && (this.accessibilityTesting == null ? that.getAccessibilityTesting() == null : this.accessibilityTesting.equals(that.getAccessibilityTesting()));
    }
    // Reached for null as well, since null is never an instance of ExecutionSessionInfo.
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies the running value by 1000003 and XORs in the next field's hash, in the
    // same field order as equals. For example, with sessionId "a" (hash 97) the first two steps
    // give 1000003 ^ 97 = 999970. Later multiplications wrap around on int overflow, which is
    // harmless for hashing.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.sessionId.hashCode();
    h$ *= 1000003;
    h$ ^= this.deviceId.hashCode();
    h$ *= 1000003;
    h$ ^= this.deviceOs.hashCode();
    h$ *= 1000003;
    // An absent nullable value contributes 0, matching equals, where two nulls count as equal.
    h$ ^= (deviceOsVersion == null) ? 0 : this.deviceOsVersion.hashCode();
    h$ *= 1000003;
    h$ ^= (deviceManufacturer == null) ? 0 : this.deviceManufacturer.hashCode();
    h$ *= 1000003;
    h$ ^= this.dhmHost.hashCode();
    h$ *= 1000003;
    // The port number itself is XORed in as its hash, e.g. 8080 for port 8080.
    h$ ^= this.dhmPort;
    h$ *= 1000003;
    h$ ^= this.username.hashCode();
    h$ *= 1000003;
    h$ ^= this.projectId.hashCode();
    h$ *= 1000003;
    h$ ^= this.executionType.hashCode();
    h$ *= 1000003;
    h$ ^= (audioInLine == null) ? 0 : this.audioInLine.hashCode();
    h$ *= 1000003;
    h$ ^= (audioOutLine == null) ? 0 : this.audioOutLine.hashCode();
    h$ *= 1000003;
    h$ ^= (fileRepositoryStatus == null) ? 0 : this.fileRepositoryStatus.hashCode();
    h$ *= 1000003;
    h$ ^= (dockerServerUrl == null) ? 0 : this.dockerServerUrl.hashCode();
    h$ *= 1000003;
    h$ ^= (appiumDesiredCapabilities == null) ? 0 : this.appiumDesiredCapabilities.hashCode();
    h$ *= 1000003;
    h$ ^= (appiumServerSecurity == null) ? 0 : this.appiumServerSecurity.hashCode();
    h$ *= 1000003;
    h$ ^= (jwtToken == null) ? 0 : this.jwtToken.hashCode();
    h$ *= 1000003;
    h$ ^= (heapMemory == null) ? 0 : this.heapMemory.hashCode();
    h$ *= 1000003;
    h$ ^= (automationProperties == null) ? 0 : this.automationProperties.hashCode();
    h$ *= 1000003;
    h$ ^= (bluetoothInfo == null) ? 0 : this.bluetoothInfo.hashCode();
    h$ *= 1000003;
    h$ ^= (accessibilityTesting == null) ? 0 : this.accessibilityTesting.hashCode();
    return h$;
  }

  /**
   * Every field starts null, meaning "not set", and autoBuild uses that to detect missing required
   * values. Each setter returns this for chaining, and calling a setter again replaces the earlier
   * value.
   */
  static final class Builder extends ExecutionSessionInfo.Builder {
    private String sessionId;
    private String deviceId;
    private MobileOs deviceOs;
    private String deviceOsVersion;
    private String deviceManufacturer;
    private String dhmHost;
    /**
     * Boxed, unlike the int in the built object, so that null can mean the port was never given.
     */
    private Integer dhmPort;
    private String username;
    private Long projectId;
    private ExecutionType executionType;
    private String audioInLine;
    private String audioOutLine;
    private FileRepositoryStatus fileRepositoryStatus;
    private ServiceUri dockerServerUrl;
    private Map<String, Object> appiumDesiredCapabilities;
    private AppiumServerSecurity appiumServerSecurity;
    private String jwtToken;
    private Integer heapMemory;
    private Properties automationProperties;
    private BluetoothInfo bluetoothInfo;
    private Boolean accessibilityTesting;
    Builder() {
    }

    @Override
    public ExecutionSessionInfo.Builder sessionId(String sessionId) {
      // Rejecting null here makes a bad argument fail at the call that passed it, instead of later
      // in autoBuild with a less specific message.
      if (sessionId == null) {
        throw new NullPointerException("Null sessionId");
      }
      this.sessionId = sessionId;
      return this;
    }

    @Override
    public ExecutionSessionInfo.Builder deviceId(String deviceId) {
      if (deviceId == null) {
        throw new NullPointerException("Null deviceId");
      }
      this.deviceId = deviceId;
      return this;
    }

    @Override
    public ExecutionSessionInfo.Builder deviceOs(MobileOs deviceOs) {
      if (deviceOs == null) {
        throw new NullPointerException("Null deviceOs");
      }
      this.deviceOs = deviceOs;
      return this;
    }

    @Override
    public ExecutionSessionInfo.Builder deviceOsVersion(@Nullable String deviceOsVersion) {
      // The nullable setters accept null, which returns the value to the unset state.
      this.deviceOsVersion = deviceOsVersion;
      return this;
    }

    @Override
    public ExecutionSessionInfo.Builder deviceManufacturer(@Nullable String deviceManufacturer) {
      this.deviceManufacturer = deviceManufacturer;
      return this;
    }

    @Override
    public ExecutionSessionInfo.Builder dhmHost(String dhmHost) {
      if (dhmHost == null) {
        throw new NullPointerException("Null dhmHost");
      }
      this.dhmHost = dhmHost;
      return this;
    }

    @Override
    public ExecutionSessionInfo.Builder dhmPort(int dhmPort) {
      // The int is boxed into the Integer field, and any value, including 0, marks the port as
      // set.
      this.dhmPort = dhmPort;
      return this;
    }

    @Override
    public ExecutionSessionInfo.Builder username(String username) {
      if (username == null) {
        throw new NullPointerException("Null username");
      }
      this.username = username;
      return this;
    }

    @Override
    public ExecutionSessionInfo.Builder projectId(Long projectId) {
      if (projectId == null) {
        throw new NullPointerException("Null projectId");
      }
      this.projectId = projectId;
      return this;
    }

    @Override
    public ExecutionSessionInfo.Builder executionType(ExecutionType executionType) {
      if (executionType == null) {
        throw new NullPointerException("Null executionType");
      }
      this.executionType = executionType;
      return this;
    }

    /**
     * Read by ExecutionSessionInfo.Builder.build() before autoBuild runs. If executionType is
     * unset, it throws this "has not been set" message instead of autoBuild's "Missing required
     * properties" list.
     */
    @Override
    ExecutionType getExecutionType() {
      if (executionType == null) {
        throw new IllegalStateException("Property \"executionType\" has not been set");
      }
      return executionType;
    }

    @Override
    public ExecutionSessionInfo.Builder audioInLine(@Nullable String audioInLine) {
      this.audioInLine = audioInLine;
      return this;
    }

    @Override
    public ExecutionSessionInfo.Builder audioOutLine(@Nullable String audioOutLine) {
      this.audioOutLine = audioOutLine;
      return this;
    }

    @Override
    public ExecutionSessionInfo.Builder fileRepositoryStatus(@Nullable FileRepositoryStatus fileRepositoryStatus) {
      this.fileRepositoryStatus = fileRepositoryStatus;
      return this;
    }

    @Override
    public ExecutionSessionInfo.Builder dockerServerUrl(ServiceUri dockerServerUrl) {
      // Null is accepted and stored here, so build() sees the URL as absent when it checks
      // appium-based execution types.
      this.dockerServerUrl = dockerServerUrl;
      return this;
    }

    /**
     * Returns null when unset, unlike getExecutionType, so build() can test for absence without
     * catching an exception.
     */
    @Override    @Nullable
    ServiceUri getDockerServerUrl() {
      return dockerServerUrl;
    }

    @Override
    public ExecutionSessionInfo.Builder appiumDesiredCapabilities(@Nullable Map<String, Object> appiumDesiredCapabilities) {
      this.appiumDesiredCapabilities = appiumDesiredCapabilities;
      return this;
    }

    @Override
    public ExecutionSessionInfo.Builder appiumServerSecurity(@Nullable AppiumServerSecurity appiumServerSecurity) {
      this.appiumServerSecurity = appiumServerSecurity;
      return this;
    }

    @Override
    public ExecutionSessionInfo.Builder jwtToken(String jwtToken) {
      // No null check, so null leaves the token unset.
      this.jwtToken = jwtToken;
      return this;
    }

    @Override
    public ExecutionSessionInfo.Builder heapMemory(@Nullable Integer heapMemory) {
      this.heapMemory = heapMemory;
      return this;
    }

    @Override    @Nullable
    Integer getHeapMemory() {
      // Returns null when unset, which is what build() tests for the SEETEST_GRID case.
      return heapMemory;
    }

    @Override
    public ExecutionSessionInfo.Builder automationProperties(@Nullable Properties automationProperties) {
      this.automationProperties = automationProperties;
      return this;
    }

    @Override
    public ExecutionSessionInfo.Builder bluetoothInfo(@Nullable BluetoothInfo bluetoothInfo) {
      this.bluetoothInfo = bluetoothInfo;
      return this;
    }

    @Override
    public ExecutionSessionInfo.Builder accessibilityTesting(@Nullable Boolean accessibilityTesting) {
      this.accessibilityTesting = accessibilityTesting;
      return this;
    }

    @Override
    ExecutionSessionInfo autoBuild() {
      // Each missing name is appended with a leading space. With sessionId and dhmPort unset, this
      // becomes " sessionId dhmPort", and the message reads "Missing required properties:
      // sessionId dhmPort".
      String missing = "";
      if (sessionId == null) {
        missing += " sessionId";
      }
      if (deviceId == null) {
        missing += " deviceId";
      }
      if (deviceOs == null) {
        missing += " deviceOs";
      }
      if (dhmHost == null) {
        missing += " dhmHost";
      }
      if (dhmPort == null) {
        missing += " dhmPort";
      }
      if (username == null) {
        missing += " username";
      }
      if (projectId == null) {
        missing += " projectId";
      }
      if (executionType == null) {
        missing += " executionType";
      }
      // Collecting every missing name before throwing reports all gaps in one exception rather
      // than only the first.
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Passing this.dhmPort to the int parameter unboxes it, which cannot fail because the check
      // above has ensured it is non-null.
      return new AutoValue_ExecutionSessionInfo(
          this.sessionId,
          this.deviceId,
          this.deviceOs,
          this.deviceOsVersion,
          this.deviceManufacturer,
          this.dhmHost,
          this.dhmPort,
          this.username,
          this.projectId,
          this.executionType,
          this.audioInLine,
          this.audioOutLine,
          this.fileRepositoryStatus,
          this.dockerServerUrl,
          this.appiumDesiredCapabilities,
          this.appiumServerSecurity,
          this.jwtToken,
          this.heapMemory,
          this.automationProperties,
          this.bluetoothInfo,
          this.accessibilityTesting);
    }

  }

}
