/*
 * Declares the read-only session description and the Builder contract used to create it, with
 * builder() as the only entry point. Getters without @Nullable name the required values. build()
 * adds two checks that depend on the execution type, then delegates to autoBuild for the per-value
 * checks. getRequiredDockerServerUrl gives callers a non-null URL or an exception.
 */
package com.torlelin.ehm.api;

import com.torlelin.cloud.model.execution.ExecutionType;
import com.torlelin.cloudagent.api.FileRepositoryStatus;
import com.torlelin.cloudagent.api.stxw.BluetoothInfo;
import com.torlelin.commons.os.MobileOs;
import com.torlelin.service.common.ServiceUri;
import com.google.auto.value.AutoValue;

import java.io.Serializable;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@AutoValue
public abstract class ExecutionSessionInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  public abstract String getSessionId();

  public abstract String getDeviceId();

  public abstract MobileOs getDeviceOs();

  @Nullable
  public abstract String getDeviceOsVersion();

  @Nullable
  public abstract String getDeviceManufacturer();

  public abstract String getDhmHost();

  public abstract int getDhmPort();

  public abstract String getUsername();

  public abstract Long getProjectId();

  public abstract ExecutionType getExecutionType();

  @Nullable
  public abstract String getAudioInLine();

  @Nullable
  public abstract String getAudioOutLine();

  @Nullable
  public abstract FileRepositoryStatus getFileRepositoryStatus();

  @Nullable
  public abstract ServiceUri getDockerServerUrl();

  @Nullable
  public abstract Map<String, Object> getAppiumDesiredCapabilities();

  @Nullable
  public abstract AppiumServerSecurity getAppiumServerSecurity();

  @Nullable
  public abstract String getJwtToken();

  @Nullable
  public abstract Integer getHeapMemory();

  @Nullable
  public abstract Properties getAutomationProperties();

  @Nullable
  public abstract BluetoothInfo getBluetoothInfo();

  @Nullable
  public abstract Boolean getAccessibilityTesting();

  /**
   * Returns the URL or throws IllegalStateException, so callers that need the URL fail with a
   * clear message instead of receiving null.
   */
  @Nonnull
  public ServiceUri getRequiredDockerServerUrl() {
    ServiceUri uri = getDockerServerUrl();
    if (uri == null) {
      throw new IllegalStateException("dockerServerUrl not configured");
    }
    return uri;
  }

  /**
   * Each call returns a new, empty Builder, so builders never share state.
   */
  public static Builder builder() {
    return new AutoValue_ExecutionSessionInfo.Builder();
  }

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract Builder executionType(ExecutionType executionType);

    public abstract Builder sessionId(String sessionId);

    public abstract Builder deviceId(String deviceId);

    public abstract Builder deviceOs(MobileOs deviceOs);

    public abstract Builder deviceOsVersion(@Nullable String deviceOsVersion);

    public abstract Builder deviceManufacturer(@Nullable String deviceManufacturer);

    public abstract Builder dhmHost(String dhmHost);

    public abstract Builder dhmPort(int dhmPort);

    public abstract Builder username(String username);

    public abstract Builder projectId(Long projectId);

    public abstract Builder heapMemory(@Nullable Integer heapMemory);

    public abstract Builder automationProperties(@Nullable Properties automationProperties);

    public abstract Builder appiumDesiredCapabilities(@Nullable Map<String, Object> appiumDesiredCapabilities);

    public abstract Builder appiumServerSecurity(@Nullable AppiumServerSecurity appiumServerSecurity);

    public abstract Builder dockerServerUrl(ServiceUri dockerServerUrl);

    public abstract Builder jwtToken(String jwtToken);

    /**
     * Package-private, so outside callers must go through build() and cannot skip its
     * execution-type checks.
     */
    abstract ExecutionSessionInfo autoBuild();

    @Nullable
    abstract ServiceUri getDockerServerUrl();

    abstract ExecutionType getExecutionType();

    abstract Integer getHeapMemory();

    public abstract Builder audioInLine(@Nullable String audioInLine);

    public abstract Builder audioOutLine(@Nullable String audioOutLine);

    public abstract Builder fileRepositoryStatus(@Nullable FileRepositoryStatus fileRepositoryStatus);

    public abstract Builder bluetoothInfo(@Nullable BluetoothInfo bluetoothInfo);

    public abstract Builder accessibilityTesting(@Nullable Boolean accessibilityTesting);

    /**
     * getExecutionType runs first and throws if executionType was never set. When the type is
     * based on SEETEST_GRID, heapMemory must be set. When it is based on an Appium server,
     * dockerServerUrl must be set. For example, an Appium-based type with no URL fails here with
     * "Missing required properties: dockerServerUrl" even if sessionId is also unset. Only then
     * does autoBuild check the remaining required values.
     */
    public ExecutionSessionInfo build() {
      if (getExecutionType().isBasedOn(ExecutionType.SEETEST_GRID) && getHeapMemory() == null) {
        throw new IllegalStateException("Missing required properties: heapMemory");
      }
      if (getExecutionType().isBasedOnAppiumServer() && getDockerServerUrl() == null) {
        throw new IllegalStateException("Missing required properties: dockerServerUrl");
      }
      return autoBuild();
    }
  }
}
