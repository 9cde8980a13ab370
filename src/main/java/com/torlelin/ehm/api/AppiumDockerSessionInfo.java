/*
 * Holds the mutable state of one Appium session in Docker: the container, WDA and iOS webkit
 * ports, a session id, the current app bundle and the Appium version. It also tracks a run counter
 * and a session start time. The WDA and webkit ports are fixed in the constructor, while the
 * container port starts unset and is assigned later. The counter and start time are changed only
 * through their reset, increment and set-to-max methods.
 */
package com.torlelin.ehm.api;

import java.io.Serializable;
import java.time.Instant;

public class AppiumDockerSessionInfo implements Serializable {

  /**
   * The value setRunCounterToMax assigns to the counter. incrementRunCounter does not cap at it,
   * so the counter can go past 1000000.
   */
  private static final int MAX_RUN_COUNTER = 1000000;
  private String appiumVersion;
  private String ehmSessionId = "";
  private String currentApplicationBundleInfo;
  /**
   * A value of -1 means no container port has been assigned yet; isDockerPortInitialised treats
   * any value of 0 or below as unset.
   */
  private int portAppiumContainer = -1;
  private int portWDA;
  private int portIosWebkit;

  private int runCounter;
  /**
   * Stays 0 until resetStartSessionTime is called, and after that holds the time in whole seconds
   * since the Unix epoch.
   */
  private long startSessionTime;

  public AppiumDockerSessionInfo(int portWDA, int portIosWebkit) {
    this.portWDA = portWDA;
    this.portIosWebkit = portIosWebkit;
    runCounter = 0;
    // Starts the bundle info and Appium version as empty strings rather than null. ehmSessionId
    // also starts empty because of its field initializer.
    currentApplicationBundleInfo = "";
    appiumVersion="";
  }


  public String getAppiumVersion() {
    return appiumVersion;
  }

  public void setAppiumVersion(String appiumVersion) {
    this.appiumVersion = appiumVersion;
  }

  public int getPortAppiumContainer() {
    return portAppiumContainer;
  }

  public int getPortWDA() {
    return portWDA;
  }

  public int getPortIosWebkit() {
    return portIosWebkit;
  }

  public void setPortAppiumContainer(int portAppiumContainer) {
    this.portAppiumContainer = portAppiumContainer;
  }

  public boolean isDockerPortInitialised() {
    return portAppiumContainer > 0;
  }

  public int getRunCounter() {
    return runCounter;
  }

  public String getEhmSessionId() {
    return ehmSessionId;
  }

  public void setEhmSessionId(String ehmSessionId) {
    this.ehmSessionId = ehmSessionId;
  }


  public void resetRunCounter(){
    this.runCounter =0;
  }

  public void incrementRunCounter(){
    this.runCounter ++;
  }

  public void setRunCounterToMax(){
    this.runCounter = MAX_RUN_COUNTER;
  }

  public void resetStartSessionTime(){
    // Records the current time in whole seconds, so two resets within the same second store the
    // same value.
    this.startSessionTime = Instant.now().getEpochSecond();
  }

  public long getStartSessionTime() {
    return startSessionTime;
  }

  public String getCurrentApplicationBundleInfo() {
    return currentApplicationBundleInfo;
  }

  public void setCurrentApplicationBundleInfo(String currentApplicationBundleInfo) {
    this.currentApplicationBundleInfo = currentApplicationBundleInfo;
  }

  @Override
  public String toString() {
    return "AppiumDockerPort{" +
        "portAppiumContainer=" + portAppiumContainer +
        ", portWDA=" + portWDA +
        ", portIosWebkit=" + portIosWebkit +
        ", runCounter=" + runCounter +
        ", ehmSessionId=" + ehmSessionId +
        ", startSessionTime=" + startSessionTime +
        ", currentApplicationBundleInfo=" + currentApplicationBundleInfo +
        '}';
  }
}
