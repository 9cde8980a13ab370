package com.torlelin.device.android.minicap;

import java.time.Duration;

/**
 * Supplies the minicap client's timing and switch settings through implementations.
 */
public interface IMinicapClientCustomization {

	String TRACE_NATIVE_MINICAP_LOG_FLAG = "true";	
	String TRACE_MINICAP_FSM_FLAG = "fsm";
	
	/**
	 * This interval is for stopping to wait for notifications to allow
	 * interrupt condition to become valid
	 */
	Duration getInterruptConditionProbationInterval();
	
	/**
	 * Duration to wait for execution of ADB commands
	 */	
	Duration getAdbExecutionWaitPeriod();

	Duration getOrientationPollingPeriod();

	Duration getIntervalBetweenCreationRetries();

	/**
	 * Limits one attempt at the first screenshot.
	 */
	Duration getTimeoutOfAnAttemptToTakeFirstScreenshot();

	/**
	 * Limits all start attempts taken together.
	 */
	Duration getTimeoutOfAllAttemptsToStartMinicap();

	double getImageScale();
	
	boolean toTraceMinicap();

	boolean toTraceFsmTransitions();

	/**
	 * Takes the wait period in use and returns an allowed inaccuracy for it.
	 */
	long getInaccuracyLevelOfNotificationPeriod(long systemWaitPeriod);

	boolean shouldSendWholeScreens();

	long getScreenMaxWait();

	boolean shouldMinicapListenToUiAutomatorOrientation();
}
