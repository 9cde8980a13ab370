/*
 * Declares an empty service interface that defines no methods to call.
 */
package com.torlelin.cloudagent.api;

public interface IosApplicationInstallService {
}
