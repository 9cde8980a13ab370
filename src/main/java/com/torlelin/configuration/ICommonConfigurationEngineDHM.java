/*
 * Joins the minicap client and XC automation customization contracts into one type and adds no
 * methods of its own.
 */
package com.torlelin.configuration;

import com.torlelin.device.android.minicap.IMinicapClientCustomization;
import com.torlelin.device.ios.connection.IXcAutomationCustomizer;

public interface ICommonConfigurationEngineDHM extends IMinicapClientCustomization, IXcAutomationCustomizer {
}
