/*
 * Command-line client that checks cloud credentials, stores them in the app properties file, and
 * drives remote debugging sessions through a local daemon over HTTP. main sets up configuration
 * and logging, then run dispatches on the first argument. login checks the credentials with the
 * cloud server through CloudServerCom before replacing the stored data. start reads that data
 * back, checks the device on the cloud, asks the daemon to start it, then sends heartbeats until
 * the daemon answers with text. Errors are raised as RuntimeException; main prints the message and
 * exits with status 1.
 */
package cli;

import com.torlelin.cloudagent.api.GlobalTrustConf;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;

import daemon.Daemon;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import utils.AppPropConst;
import utils.CloudServerCom;
import utils.Configuration;
import utils.EncryptUtils;
import utils.Utils;

/**
 * The command line:
 * <pre>
 * login --server HOST --port PORT [--project NAME] [--access-key KEY] [--truststore PATH [--truststore-password PW]]
 *       stores the cloud credentials (user name and password read from the console, or the access key),
 *       once the cloud server accepts them
 * start UDID   starts remote debugging of a device reserved for the user on the cloud, in the running
 *              daemon, and keeps it until stopped
 * stop UDID    stops it
 * clean        removes the stored data
 * </pre>
 * A cloud server on port 443 is reached over TLS.
 */
public class Command {

    private static final Logger _log = Logger.getLogger(Command.class);
    /**
     * Pause between heartbeat requests in start. Each heartbeat is one HTTP request to the daemon,
     * so this sets how soon the loop notices that a session has ended.
     */
    private static final int HEARTBEAT_INTERVAL_MILLIS = 5000;

    /**
     * The keys the command line stores in app.properties.
     */
    public enum StoredData {
        USER_NAME(AppPropConst.USER_NAME),
        USER_PASSWORD(AppPropConst.USER_PASSWORD),
        SERVER_IP(AppPropConst.SERVER_IP),
        SERVER_PORT(AppPropConst.SEEVER_PORT),
        PROJECT_NAME(AppPropConst.PROJECT_NAME),
        TRUSTSTORE_PATH(AppPropConst.TRUSTSTORE_PATH),
        TRUSTSTORE_PASSWORD(AppPropConst.TRUSTSTORE_PASSWORD);

        private final AppPropConst key;

        StoredData(AppPropConst key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return key.toString();
        }
    }

    public static void main(String[] args) {
        // The properties file and Configuration must be set up before run, because login and start
        // read and write all their state through Utils against this file.
        File appPropFile = Utils.getOrCreateAppPropFile(Daemon.PRODUCT_NAME);
        Configuration.getInstance().configure(Daemon.PRODUCT_NAME, appPropFile.getPath());
        // cli.log is written in the same directory as the properties file.
        Utils.initLogger(new File(appPropFile.getParentFile(), "cli.log").getPath(), false, null);
        try {
            run(Arrays.asList(args));
        } catch (RuntimeException e) {
            _log.debug("Command failed", e);
            System.err.println(e.getMessage());
            System.exit(1);
        }
        // System.exit runs shutdown hooks, so after start returns, the hook registered there still
        // sends a stop for its device to the daemon.
        System.exit(0);
    }

    private static void run(List<String> args) {
        // With no arguments the command becomes "", which falls through to the usage error in
        // default.
        String command = args.isEmpty() ? "" : args.get(0);
        switch (command) {
        case "login":
            login(args);
            break;
        case "start":
            start(argument(args, 1));
            break;
        case "stop":
            // The daemon replies with an empty body on success and with an error text otherwise.
            // argument has already checked that args has an index 1, so the later args.get(1) is
            // in range.
            String reply = daemon("stop", argument(args, 1));
            if (!reply.isEmpty()) {
                throw new RuntimeException(reply);
            }
            System.out.println("Remote debugging of " + args.get(1) + " stopped");
            break;
        case "clean":
            Utils.cleanAllStoredData();
            System.out.println("Stored data removed");
            break;
        default:
            throw new RuntimeException("Usage: login --server HOST --port PORT [--project NAME] [--access-key KEY]"
                    + " [--truststore PATH [--truststore-password PW]] | start UDID | stop UDID | clean");
        }
    }

    private static void login(List<String> args) {
        String server = option(args, "--server");
        String port = option(args, "--port");
        if (server == null || port == null) {
            throw new RuntimeException("login needs --server and --port");
        }
        String accessKey = option(args, "--access-key");
        String trustStore = option(args, "--truststore");
        String trustStorePassword = option(args, "--truststore-password");
        // The trust store is installed before connect so that a TLS connection on port 443 can
        // validate the server against it. The password may be null.
        if (trustStore != null) {
            GlobalTrustConf.instance().setTrustStore(new File(trustStore).getAbsolutePath(), trustStorePassword);
            GlobalTrustConf.instance().readTrustStore();
        }
        String userName = null;
        String auth = accessKey;
        // Without --access-key the user is prompted for a user name and password. With a key,
        // userName stays null, which connect treats as access-key mode.
        if (accessKey == null) {
            System.out.print("User name: ");
            userName = Utils.readUserNameFromConsole();
            System.out.print("Password: ");
            auth = new String(Utils.readPasswordFromConsole());
        }
        // Credentials are checked before anything is stored, so a rejected login leaves the
        // previous stored data in place. A non-numeric --port throws NumberFormatException, which
        // main reports.
        CloudServerCom cloud = connect(server, Integer.parseInt(port), userName, auth, option(args, "--project"));

        // Everything is wiped first, so trust store entries from an earlier login do not survive
        // this one.
        Utils.cleanAllStoredData();
        if (userName != null) {
            Utils.storeUserNameAtAppPropFile(userName);
        }
        // auth holds either the password or the access key, and both go into the password entry.
        // start reads it back with readPasswordFromAppPropFile.
        Utils.storePasswordAtAppPropFile(auth);
        Utils.storePropertyAtAppPropFile(StoredData.SERVER_IP.toString(), server);
        Utils.storePropertyAtAppPropFile(StoredData.SERVER_PORT.toString(), port);
        // Stores the project name that CloudServerCom reports after connecting, not the raw
        // --project value.
        Utils.storePropertyAtAppPropFile(StoredData.PROJECT_NAME.toString(), cloud.getProjectName());
        if (trustStore != null) {
            // Stored as an absolute path so that start still finds it when run from another
            // working directory.
            Utils.storePropertyAtAppPropFile(StoredData.TRUSTSTORE_PATH.toString(), new File(trustStore).getAbsolutePath());
            if (trustStorePassword != null) {
                try {
                    // The password is stored only in encrypted form. If encryption fails, login
                    // ends with an error after the properties above have already been written.
                    Utils.storePropertyAtAppPropFile(StoredData.TRUSTSTORE_PASSWORD.toString(),
                            EncryptUtils.encrypt(trustStorePassword, "TRUSTSTORE_KEY_PLACEHOLDER"));
                } catch (Exception e) {
                    throw new RuntimeException("Failed to encrypt the trust store password", e);
                }
            }
        }
        System.out.println("Logged in to " + server + ":" + port + ", project " + cloud.getProjectName());
    }

    /**
     * Checks that the device is reserved for the user and online, starts it in the daemon, then
     * keeps the session with heartbeats until the daemon ends it.
     */
    private static void start(String udid) {
        // Both the server and the password are required. The user name may be null, which matches
        // an access-key login.
        String server = Utils.getPropFromAppPropFile(StoredData.SERVER_IP.toString());
        String password = Utils.readPasswordFromAppPropFile();
        if (server == null || password == null) {
            throw new RuntimeException("No cloud credentials are stored: run login first");
        }
        Utils.loadTrustStoreFromAppProp();
        // The port is stored as text and parsed here.
        int port = Integer.parseInt(Utils.getPropFromAppPropFile(StoredData.SERVER_PORT.toString()));
        String userName = Utils.readUserNameFromAppPropFile();
        CloudServerCom cloud = connect(server, port, userName, password,
                Utils.getPropFromAppPropFile(StoredData.PROJECT_NAME.toString()));
        // An empty Optional means the server does not know the UDID.
        CloudServerDeviceInfo device = cloud.getCloudServerDeviceInfo(udid)
                .orElseThrow(() -> new RuntimeException("Device " + udid + " is not on the cloud server"));
        // The device must be both online and reserved for this user; failing either check gives
        // the same message.
        if (!CloudServerCom.isStatusOnLine(device) || !cloud.isReservedForMe(device)) {
            throw new RuntimeException("Device " + udid + " is not reserved for you in project " + cloud.getProjectName()
                    + " or is not online");
        }

        // The agent host, port and type come from the cloud's device record. A null agent path is
        // sent as "" so that every parameter carries a value.
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("command", "start");
        parameters.put("type", device.getDeviceType());
        parameters.put("host", device.getAgentHost());
        parameters.put("port", device.getAgentPort());
        parameters.put("udid", udid);
        parameters.put("agentPath", device.getAgentPath() == null ? "" : device.getAgentPath());
        String reply = send(parameters);
        if (!reply.isEmpty()) {
            throw new RuntimeException(reply);
        }
        System.out.println("Remote debugging of " + udid + " started; `stop " + udid + "` or Ctrl-C ends it");
        // The hook stops the session whenever the JVM exits, whether through Ctrl-C or through
        // main's System.exit after the loop.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> daemon("stop", udid)));
        // An empty reply means the session is still alive; any text means the daemon ended it. An
        // interrupt during the sleep returns without printing the end message.
        while (daemon("heartbeat", udid).isEmpty()) {
            try {
                Thread.sleep(HEARTBEAT_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
        System.out.println("Remote debugging of " + udid + " ended");
    }

    /**
     * Checks the credentials with the cloud server: the user name and password, or with no user
     * name an access key.
     */
    private static CloudServerCom connect(String server, int port, String userName, String secret, String project) {
        // TLS is used only when the port is 443, and a null user name selects access-key mode. For
        // example, port 443 with no user name gives TLS with an access key, while port 8080 with a
        // user name gives plain HTTP with a password.
        CloudServerCom cloud = new CloudServerCom(server, port, userName, secret, project, port == 443, userName == null);
        cloud.initConnectionToServer();
        return cloud;
    }

    private static String daemon(String command, String udid) {
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("command", command);
        parameters.put("udid", udid);
        return send(parameters);
    }

    /**
     * Any failure to reach the daemon is wrapped with the daemon's port so the user sees where it
     * was expected.
     */
    private static String send(Map<String, String> parameters) {
        try {
            return Utils.sendHttpRequestToDaemon(parameters);
        } catch (Exception e) {
            throw new RuntimeException("The daemon does not answer on port " + Daemon.HTTP_PORT + ": " + e.getMessage(), e);
        }
    }

    /**
     * Looks up the first occurrence of name and returns the token after it, whatever that token
     * is. ["login","--server","--port","80"] gives server "--port" and port "80"; a name that is
     * the last token, or that is absent, gives null.
     */
    private static String option(List<String> args, String name) {
        int i = args.indexOf(name);
        return i >= 0 && i + 1 < args.size() ? args.get(i + 1) : null;
    }

    /**
     * args.get(0) is non-empty here because run only calls this after matching a command word.
     */
    private static String argument(List<String> args, int index) {
        if (args.size() <= index) {
            throw new RuntimeException(args.get(0) + " needs the device's UDID");
        }
        return args.get(index);
    }
}
