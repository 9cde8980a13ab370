package com.torlelin.cloudagent.api;

import java.util.Collection;
import java.util.List;

/**
 * This service is responsible to allow the device controller to control the device.
 */
public interface DeviceControlService {

    /**
     * Values passed to onDeviceOperation. The success and error pairs report the two outcomes of
     * the same operation.
     */
    enum Operation {
        EXTEND_RESERVATION_COMPLETED,
        FILE_UPLOAD_ACK_SUCCESS,
        FILE_UPLOAD_ACK_ERROR,
        SIM_CARD_LOAD_SUCCESS,
        SIM_CARD_LOAD_ERROR,
        SIM_CARD_UNLOAD_SUCCESS,
        SIM_CARD_UNLOAD_ERROR,
        SERVER_APP_INSTALL_START,
        SERVER_APP_INSTALL_END,
        SERVER_APP_INSTALL_UPDATE,
        SERVER_APP_LIST,
        APPLICATION_ALREADY_EXIST,
        SWITCH_TO_STAW_COMPLETE,
        CREATE_VIEW_LINK_COMPLETE,
        TUNNELING_STARTED,
        TUNNELING_STOPPED;
    }

    /**
     * Each constant carries an explicit code that does not depend on declaration order, so
     * reordering constants keeps their codes. Codes must stay unique, because valueOf(int) returns
     * the first match.
     */
    enum WebControlType {
        CONTROL(0),
        READONLY(1),
        AUTOMATION(2),
        DEBUG(3);

        private final int value;

        WebControlType(int newValue) {
            value = newValue;
        }

        public int getValue() {
            return value;
        }

        /**
         * Overloads the generated valueOf(String) with a lookup by code: 2 gives AUTOMATION, and
         * any other code, such as 4 or -1, throws IllegalArgumentException.
         */
        public static WebControlType valueOf(int type) {
            for (WebControlType webControlType : WebControlType.values()) {
                if (type == webControlType.value) {
                    return webControlType;
                }
            }
            throw new IllegalArgumentException("Invalid " + WebControlType.class.getSimpleName() + " value " + type);
        }

        /**
         * Each of these checks compares codes, so exactly one of them is true for any constant.
         */
        public boolean isManual() {
            return value == CONTROL.value;
        }

        public boolean isView() {
            return value == READONLY.value;
        }

        public boolean isAutomation() {
            return value == AUTOMATION.value;
        }

        public boolean isDebug() {
            return value == DEBUG.value;
        }
    }

    /**
     * Notify when the device is reserved for some user.
     *
     * @param deviceInfo          the device that is reserved.
     * @param serverInfo          the server address that will be used to connect to.
     * @param userInfo            the user that the device will be reserved for.
     * @param millisToReserve     the amount of time to reserve the device
     * @param restrictedApps      the apps whose usage should be restricted
     * @param webControlType      the type of control that the user use on the device
     * @param millisTimeoutOnOpen the amount of time that the reservation will expire if no
     *                            operation is executed on the device
     * @param forceReservation    true iff the reservation is a result of an override reservation operation
     * @return a token that can be used to refer to the reservation
     * @throws DeviceOpenFailureException if reservation open operation failed
     */
    String deviceReservedForUser(ReservationDeviceInfo deviceInfo, ReservationServerInfo serverInfo, ReservationUserInfo userInfo,
                                 long millisToReserve, Collection<RestrictedAppInfo> restrictedApps, WebControlType webControlType,
                                 long millisTimeoutOnOpen, boolean forceReservation) throws DeviceOpenFailureException;

    /**
     * Cancels the reservation of the device with the given serial number that was obtained using the given token.
     *
     * @param deviceSerialNumber the device serial number.
     * @param token              the token.
     */
    void cancelDeviceReservation(String deviceSerialNumber, String token);

    /**
     * Cancels the reservation for the given token.
     *
     * @param token the token.
     */
    void cancelToken(String token);

    /**
     * Get a list of all the STM sessions currently open on the agent.
     *
     * @return The list of all the active STM sessions
     */
    List<STMSession> getAllSTMSessions();

    /**
     * Notifies about an operation on the device.
     *
     * @param deviceSerialNumber the device.
     * @param operation          the operation that was completed.
     * @param details            details of the operation.
     */
    void onDeviceOperation(String deviceSerialNumber, Operation operation, String details);

    /**
     * Cancel all of a user's device reservations
     *
     * @param userId the user.
     */
    void cancelAllDeviceReservation(String userId);

    /**
     * Check if this agent is headless and if this agent uses trustStore.jks for secured communications.
     *
     * @return True if headless
     */
    boolean isHeadlessTrustStoreFileExist();

    void changeSessionFromStmToSta(String sessionId);

}
