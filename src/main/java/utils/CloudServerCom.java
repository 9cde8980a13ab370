/*
 * Wraps a cloud server client to log in, pick a project and query device reservations.
 * initConnectionToServer must run first: it calls getUserProjects, which builds the shared facade
 * and sets credentials, then resolves projectName to projectId and sets credentials again, scoped
 * to that project. The device queries then use the facade, userName and projectName left by that
 * sequence, and getCloudServerDeviceInfo throws if no facade has been built yet. Failures are
 * logged and rethrown as RuntimeException.
 */
package utils;

import com.torlelin.cloudserver.api.CloudServerClientFactory;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerFacade;
import com.torlelin.cloudserver.api.CloudServerProjectInfo;

import java.util.Collection;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.BadCredentialsException;

public class CloudServerCom {
    private static Logger _log = Logger.getLogger(CloudServerCom.class);
    private String ip;
    private int port;
    private String userName;
    /**
     * Holds either a password or an access key, as authIsAccessKey selects; with an access key the
     * user name is not passed when credentials are set.
     */
    private String auth;
    private boolean authIsAccessKey = false;
    private String projectName;
    /**
     * Null until initConnectionToServer finds a project whose name equals projectName.
     */
    private String projectId = null;
    private boolean isSecured = false;
    private CloudServerFacade facade = null;

    public CloudServerCom(String ip, int port, String userName, String auth, String projectName, boolean isSecured,
            boolean authIsAccessKey) {
        this.ip = ip;
        this.port = port;
        this.userName = userName;
        this.auth = auth;
        this.isSecured = isSecured;
        this.projectName = projectName;
        this.authIsAccessKey = authIsAccessKey;
    }

    public void initConnectionToServer() {
        Collection<CloudServerProjectInfo> cloudServerProjectInfo = getUserProjects();
        // Several projects and no name given is a failure that lists the names; for example,
        // projects A and B give "A, B" once the trailing separator is cut.
        if (cloudServerProjectInfo.size() > 1 && this.projectName == null) {
            String str = "";
            for (CloudServerProjectInfo info : cloudServerProjectInfo) {
                str += info.getName() + ", ";
            }
            if (str.endsWith(", ")) {
                str = str.substring(0, str.length() - 2);
            }

            _log.error("Failed to connect to cloud server - The user must choose project, available projects are: "
                    + str);
            throw new RuntimeException("Failed to connect to cloud server - The user must choose project, available projects are: " + str);
        }
        // A single project is adopted when no name was given; this runs before the empty check,
        // which still catches the zero-project case.
        if (this.projectName == null && cloudServerProjectInfo.size() == 1) {
            this.projectName = cloudServerProjectInfo.iterator().next().getName();
        }

        if (cloudServerProjectInfo.size() == 0) {
            _log.error(
                    "Failed to connect to cloud server - The user is not assigned to any project, please contact your cloud administrator.");
            throw new RuntimeException(
                    "Failed to connect to cloud server - The user is not assigned to any project, please contact your cloud administrator.");
        }

        // The loop has no break, so if several projects share the name, the last one's ID wins.
        for (CloudServerProjectInfo info : cloudServerProjectInfo) {
            if (info.getName().equals(projectName)) {
                projectId = info.getId();
            }
        }

        if (projectId == null) {
            _log.error("Failed to connect to cloud server - project doesn't exist");
            throw new RuntimeException("Failed to connect to cloud server - project doesn't exist");
        }

        // Credentials are set again, this time bound to the resolved project ID for password
        // logins.
        if (authIsAccessKey) {
            CloudServerClientFactory.setCredentials(auth);
        } else {
            CloudServerClientFactory.setCredentials(userName, auth, projectId, true);
        }

        // getVersion serves as a probe that the project-scoped credentials work; any failure
        // becomes a RuntimeException naming the project.
        try {
            facade.getVersion();
        } catch (Exception e) {
            _log.error("Failed to connect to cloud server with project name:" + projectName);
            throw new RuntimeException("Failed to connect to cloud server with project name:" + projectName);
        }
    }

    /**
     * The project, as resolved by initConnectionToServer when none was given.
     */
    public String getProjectName() {
        return projectName;
    }

    /**
     * True only when the device is listed, its status is online and it is reserved by this user in
     * the current project; an unlisted device gives false.
     */
    public boolean isReservedForUserFromCloudAndStatusIsOnLine(String deviceId) {
        Optional<CloudServerDeviceInfo> cloudServerDeviceInfo = getCloudServerDeviceInfo(deviceId);
        if (cloudServerDeviceInfo.isPresent()) {
            return isStatusOnLine(cloudServerDeviceInfo.get()) && isReservedForMe(cloudServerDeviceInfo.get());
        }
        return false;
    }

    /**
     * Fetches the full device list on each call and returns the first entry whose ID equals
     * deviceId, which must not be null since equals is called on it. Throws when getUserProjects
     * has not built the facade.
     */
    public Optional<CloudServerDeviceInfo> getCloudServerDeviceInfo(String deviceId) {
        Optional<CloudServerDeviceInfo> cloudServerDeviceInfo = Optional.empty();
        if (facade != null) {
            Collection<CloudServerDeviceInfo> devicesInfo = facade.getDevices(System.currentTimeMillis());
            cloudServerDeviceInfo = devicesInfo
                    .stream()
                    .filter(deviceInfo -> deviceId.equals(deviceInfo.getDeviceId()))
                    .findFirst();
            return cloudServerDeviceInfo;
        } else {
            _log.warn("facade in not initialized");
            throw new RuntimeException("Cannot connect to cloud server");
        }
    }

    /**
     * Needs userName and projectName set, as they are after initConnectionToServer; a missing
     * reservation project name makes the project match false.
     */
    public boolean isReservedForMe(CloudServerDeviceInfo cloudServerDeviceInfo) {

        if (userName.equals(cloudServerDeviceInfo.getOwnerUsername()) &&
                isReservationForCurrentLoginProject(cloudServerDeviceInfo)) {
            return true;
        }
        return false;
    }

    public static boolean isStatusOnLine(CloudServerDeviceInfo cloudServerDeviceInfo) {
        // Case-sensitive comparison with exactly "online".
        return cloudServerDeviceInfo.getDeviceStatus().equals("online");
    }

    private boolean isReservationForCurrentLoginProject(CloudServerDeviceInfo cloudServerDeviceInfo) {
        String reservationProjectName = getReservationProjectName(cloudServerDeviceInfo);
        return projectName.equals(reservationProjectName);
    }

    private String getReservationProjectName(CloudServerDeviceInfo cloudServerDeviceInfo) {
        String reservationProjectName = null;

        // Any exception while reading the owner project is treated as no project, which gives
        // null.
        try {
            reservationProjectName = cloudServerDeviceInfo.getOwnerProjectName();
        } catch (Exception e) {
            //swallow
        }

        if (reservationProjectName == null) {
            return null;
        }

        return reservationProjectName;
    }

    /**
     * Builds a new facade on every call, replacing any earlier one, with two 30000 timeout
     * arguments, then sets credentials without a project. A null or empty userName is filled from
     * the server's current user, which the reservation check later relies on. Bad credentials get
     * their own message.
     */
    public Collection<CloudServerProjectInfo> getUserProjects() {
        try {
            facade = CloudServerClientFactory.create(ip, port, 30000, 30000, isSecured);
        } catch (Exception e) {
            _log.error("Failed to connect to cloud server", e);
            throw new RuntimeException("Failed to connect to cloud server", e);
        }

        if (authIsAccessKey) {
            CloudServerClientFactory.setCredentials(auth);
        } else {
            CloudServerClientFactory.setCredentials(userName, auth);
        }

        Collection<CloudServerProjectInfo> cloudServerProjectInfo = null;
        try {
            if (userName == null || userName.isEmpty()) {
                userName = facade.getCurrentUser().getUsername();
            }

            cloudServerProjectInfo = facade.getCurrentUserProjects();
        } catch (BadCredentialsException e) {
            _log.error("Failed to connect to cloud server - bad credentials", e);
            throw new RuntimeException("Failed to connect to cloud server - bad credentials", e);
        } catch (Exception e) {
            _log.error("Failed to connect to cloud server", e);
            throw new RuntimeException("Failed to connect to cloud server", e);
        }

        return cloudServerProjectInfo;
    }
}
