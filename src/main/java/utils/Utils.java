/*
 * Static helpers for a command-line tool and its daemon: locating the app and user-data folders,
 * running local processes and shell commands, configuring log4j, and keeping settings in a
 * per-user properties file. Settings are read, added and removed by loading the whole file and
 * writing all of it back, so each call sees the latest file but concurrent writers can overwrite
 * each other. User name and password pass through EncryptUtils before storage and after reading.
 * Other helpers load a trust store into GlobalTrustConf, send GET requests to the daemon's local
 * HTTP port and extract zip archives with a path check on every entry.
 */
package utils;

import cli.Command;

import daemon.Daemon;

import com.torlelin.cloudagent.api.GlobalTrustConf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.LogLog;

public class Utils {

    /**
     * Shared by every static method here; getProcessOutput, loadTrustStoreFromAppProp,
     * unzipArchive and createDir log through it.
     */
    private static Logger _log = Logger.getLogger(Utils.class);

    /**
     * File name joined to the data folder by getOrCreateAppPropFile, and used in the error
     * messages of the read, store and remove helpers.
     */
    private static final String APP_PROP_FILE_NAME = "app.properties";

    /**
     * @return the base directory of the application (the current working directory)
     */
    public static File getApplicationBaseDir() {
        return new File(System.getProperty("user.dir"));
    }

    /**
     * @return path of folder for user data
     */
    private static File getDataDir() {
        return new File(System.getProperty("user.home"));
    }

    /**
     * Create the folder that the app will use to store it's user data
     *
     * @param productName - the name will be the name of the folder
     */
    public static File getOrCreateApplicationDataDir(String productName) {
        // Checked before lowercasing, so a null name fails here with a clear message instead of a
        // NullPointerException.
        if (productName == null || productName.isEmpty()) {
            throw new RuntimeException("Product name must not be null or empty");
        }
        // The folder sits directly under user.home with the lowercased name, so "Demo" and "demo"
        // share one folder, for example ~/demo.
        File appDataDir = new File(Utils.getDataDir(), productName.toLowerCase());
        if (!appDataDir.exists()) {
            // mkdir creates a single level only; since user.home normally exists, this is enough,
            // and the exists check below catches any failure.
            appDataDir.mkdir();
            if (!appDataDir.exists()) {
                throw new RuntimeException("Failed to create app data at path: " + appDataDir.getPath());
            }
        }
        return appDataDir;
    }

    /**
     * Run a local command and collect its output
     * @param commandAndArgs - command and arguments to run
     * @param runFolder - folder to run command from
     * @param timeoutSec - seconds to wait for the process to end before destroying it
     * @return the process output
     */
    public static String getProcessOutput(String[] commandAndArgs, File runFolder,int timeoutSec) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(commandAndArgs);

        // Merging stderr into stdout lets one reader drain everything, so the child cannot block
        // on a full, unread error pipe.
        builder.redirectErrorStream(true);
        builder.directory(runFolder);

        Process pr = builder.start();
        // A process that hangs with its output open is ended after the timeout, which ends the read.
        CompletableFuture.delayedExecutor(timeoutSec, TimeUnit.SECONDS).execute(pr::destroy);

        StringBuilder adbOutput = new StringBuilder();
        // Reads until end of stream, which comes when the process exits or is destroyed by the
        // delayed task; each line gets a trailing newline, so the result ends with '\n' whenever
        // any output was read.
        try(BufferedReader in = new BufferedReader(new InputStreamReader(pr.getInputStream(), StandardCharsets.UTF_8))){
            String line;
            while ((line = in.readLine()) != null){
                adbOutput.append(line);
                adbOutput.append('\n');
            }
            // Waits up to timeoutSec more after the output closes, then destroys the process if it
            // has still not exited; the output already collected is returned either way.
            if (!pr.waitFor(timeoutSec, TimeUnit.SECONDS)){
                pr.destroy();
            }
        }catch (IOException e){
            // The cause is not chained, so only its message survives in the RuntimeException.
            String msg = String.format("Faild to get local get process version for - %s: %s", commandAndArgs[0], e.getMessage());
            throw new RuntimeException(msg);
        } catch (InterruptedException e) {
            // On interruption the warning is logged and the output read so far is still returned.
            _log.warn("process for was still hung after " + timeoutSec + "sec",e);
        }
        return adbOutput.toString();
    }


    public static String getAdbPath(){
        String result;
        // Resolves against the working directory, giving for example <cwd>/bin/adb/adb.exe.
        File parent = new File(new File(Utils.getApplicationBaseDir(), "bin"), "adb");
        // Any system where OSDetector.isOsx() is false, Linux included, gets the .exe name.
        if (!OSDetector.isOsx()) {
            result = new File(parent, "adb.exe").getAbsolutePath();
        } else {
            result = new File(parent, "adb").getAbsolutePath();
        }
        return result;
    }

	/**
	 * Prefers an existing log4j properties file; otherwise builds default settings that need
	 * logPath and either writes them to log4jPropsFile and watches it, or applies them only in
	 * memory.
	 */
	public static void initLogger(String logPath, boolean verbose, File log4jPropsFile) {
		if(log4jPropsFile != null && log4jPropsFile.exists()) {
            try {
            	// Verbose mode writes the debug threshold back into the user's file, so it stays
            	// in effect for later runs that are not verbose.
            	if(verbose) {
            		try {
                		Properties p = new Properties();
                		// read the existing settings before the file is reopened for writing
                		try(FileInputStream fis1 = new FileInputStream(log4jPropsFile)) {
                			p.load(fis1);
                		}
                        p.setProperty("log4j.appender.stdout.Threshold","debug");
                		try(FileOutputStream fos1 = new FileOutputStream(log4jPropsFile)) {
                			p.store(fos1, null);
                		}
                	} catch(Exception ex) {
                		LogLog.warn("Could not apply verbose logging to " + log4jPropsFile, ex);
                	}
            	}
            	// Re-reads the file every 5000 ms, so edits to it take effect while the program
            	// runs.
            	PropertyConfigurator.configureAndWatch(log4jPropsFile.getAbsolutePath(), 5000);
            	Utils.allowFileAccess(log4jPropsFile);
        		LogLog.warn("Logging started with props file: " + log4jPropsFile);
        		// Returning here skips the defaults; only an exception in this block falls through
        		// to them.
        		return;
            }
            catch (Exception e) {
            	LogLog.warn("could not setup log4j configuration file", e);
            }
        }

        // logPath is required only when no usable props file was applied above.
        if(logPath == null || logPath.isEmpty()) {
        	throw new RuntimeException("LogPath must not be null or empty");
        }

        Properties p = new Properties();
        // Root stays at warn while the four listed packages log at debug, so debug output from any
        // other package is dropped.
        p.setProperty("log4j.rootLogger", "warn, stdout, R");
        p.setProperty("log4j.logger.cli", "debug");
        p.setProperty("log4j.logger.daemon", "debug");
        p.setProperty("log4j.logger.forwarder", "debug");
        p.setProperty("log4j.logger.utils", "debug");
        p.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
        if (verbose) {
            p.setProperty("log4j.appender.stdout.Threshold", "debug");
        } else {
            p.setProperty("log4j.appender.stdout.Threshold", "error");
        }
        p.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
        p.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%d [%t] (%c{3}) %-5p\t%m%n");
        p.setProperty("log4j.appender.R", "org.apache.log4j.RollingFileAppender");
        p.setProperty("log4j.appender.R.File", logPath);
        // Rolling keeps the current file plus 10 backups, up to about 11 x 10MB = 110MB of logs.
        p.setProperty("log4j.appender.R.MaxFileSize", "10MB");
        p.setProperty("log4j.appender.R.MaxBackupIndex", "10");
        p.setProperty("log4j.appender.R.layout", "org.apache.log4j.PatternLayout");
        p.setProperty("log4j.appender.R.layout.ConversionPattern", "%d [%t] (%c{3}) %-5p\t%m%n");
        // The file appender takes everything down to debug regardless of verbose, while the
        // console shows only errors unless verbose is set.
        p.setProperty("log4j.appender.R.Threshold", "debug");
        
        {
        	int iMsgLenLimit = (int) 1e7;
        	// Overwrites the patterns set above with the same layout but a %.10000000m message
        	// precision, capping each message at 10,000,000 characters in both appenders.
        	p.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%d [%t] (%c{3}) %-5p\t%." + iMsgLenLimit + "m%n");
        	p.setProperty("log4j.appender.R.layout.ConversionPattern", "%d [%t] (%c{3}) %-5p\t%." + iMsgLenLimit + "m%n");
        }

        if (log4jPropsFile != null) {
            // Reached when the props file was given but did not exist or failed to load; the
            // defaults are saved there so later runs and edits use the file.
            try (FileOutputStream os = new FileOutputStream(log4jPropsFile)) {
            	p.store(os, null);
            	Utils.allowFileAccess(log4jPropsFile);
            	PropertyConfigurator.configureAndWatch(log4jPropsFile.getAbsolutePath(), 5000);
        		LogLog.warn("Logging started to file " + logPath);
        		return;
            }
            catch (Exception e) {
            	LogLog.warn("could not create log4j configuration file", e);
            }
        }

        try {
        	// Last resort with no file to watch: the settings apply for this run only and cannot
        	// be changed while it runs.
        	PropertyConfigurator.configure(p);
    		LogLog.warn("Logging started to file " + logPath);
        }
        catch (Exception e) {
        	LogLog.warn("could not configure log4j properties", e);
        }
    }

    /**
     * Only acts when OSDetector.isOsx() is true, and then makes the file readable by all users
     * through a chmod 644 shell command; on other systems it does nothing.
     */
    private static void allowFileAccess(File file) throws IOException {
        if (OSDetector.isOsx()) {
            ShellExecution.runMacCommand("chmod 644 " + file.getAbsolutePath());
        }
    }

    /**
     * @param productName - the name of the product
     * @return the application properties file that is found inside {@link Utils#getDataDir()}
     */
    public static File getOrCreateAppPropFile(String productName) {
        // Relies on getOrCreateApplicationDataDir, so it throws the same RuntimeException for a
        // null or empty product name.
        String path = getOrCreateApplicationDataDir(productName) + File.separator + APP_PROP_FILE_NAME;
        File f = new File(path);
        if(!f.exists()) {
            try {
                // createNewFile leaves an empty file, which Properties.load reads as having no
                // keys.
                f.createNewFile();
            } catch (IOException e) {
                throw new RuntimeException("Failed to create " + APP_PROP_FILE_NAME + " file at: " + path);
            }
        }
        return f;
    }

    /**
     * @return user password that is read from the console
     */
    public static char[] readPasswordFromConsole() {
        Console console = System.console();
        // System.console() is null when stdin or stdout is redirected, for example when the
        // program is started from a script or an IDE.
        if (console == null) {
            throw new RuntimeException("Failed to read password from console, console is null");
        }
        // readPassword hides the typed characters; it returns null at end of input, which this
        // method passes on unchanged.
        char[] password = console.readPassword();
        return password;
    }

    /**
     * @return user name that is read from the console
     */
    public static String readUserNameFromConsole() {
        Console console = System.console();
        if (console == null) {
            throw new RuntimeException("Failed to read password from console, console is null");
        }
        // The name is echoed as typed; null is returned at end of input.
        String userName = console.readLine();
        return userName;
    }

    /**
     * Encrypt and store the password at {@link Configuration#getAppPropPath()}
     * @param password that will be encrypted ans stored
     */
    public static void storePasswordAtAppPropFile(String password) {
        // Validation happens after the configuration check, and the encrypted text is stored under
        // USER_PASSWORD through the shared read-modify-write helper.
        Configuration.getInstance().checkConfiguration();
        if(password == null || password.isEmpty()) {
            throw new RuntimeException("Password must not be null or empty");
        }
        String passwordEncrypt = null;
        try {
            passwordEncrypt = EncryptUtils.encrypt(password, "ENCRYPTION_KEY_PLACEHOLDER");
        }
        catch (Exception e) {
            // The encryption error's cause and message are dropped.
            throw new RuntimeException("Failed to encrypt password");
        }
        storePropertyAtAppPropFile(AppPropConst.USER_PASSWORD.toString(), passwordEncrypt);
    }

    /**
     * Encrypt and store the user name at {@link Configuration#getAppPropPath()}
     * @param userName that will be encrypted ans stored
     */
    public static void storeUserNameAtAppPropFile(String userName) {
        Configuration.getInstance().checkConfiguration();
        if(userName == null || userName.isEmpty()) {
            throw new RuntimeException("User Name must not be null or empty");
        }
        String userNameEncrypt = null;
        try {
            userNameEncrypt = EncryptUtils.encrypt(userName, "ENCRYPTION_KEY_PLACEHOLDER");
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to encrypt user name");
        }
        // Stored under USER_NAME, which readUserNameFromAppPropFile later decrypts with the same
        // key.
        storePropertyAtAppPropFile(AppPropConst.USER_NAME.toString(), userNameEncrypt);
    }


    /**
     * store property at the application's properties file
     */
    public static void storePropertyAtAppPropFile(String key, String value) {
        Configuration.getInstance().checkConfiguration();
        if(key == null || key.isEmpty()) {
            throw new RuntimeException("Property key not be null or empty");
        }
        // Empty values are refused, so a key can be cleared only by removing it, as
        // cleanAllStoredData does.
        if(value == null || value.isEmpty()) {
            throw new RuntimeException("Property value must not be null or empty");
        }

        File f = new File(Configuration.getInstance().getAppPropPath());

        // The file is created only when missing; an existing file keeps all of its other keys
        // because the whole file is loaded first.
        if(!f.exists()) {
            getOrCreateAppPropFile(Configuration.getInstance().getProductName());
        }
        Properties p = new Properties();
        try {
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            }
            p.setProperty(key, value);
            try (FileOutputStream out = new FileOutputStream(f)) {
                // Rewrites the whole file; Properties.store adds a timestamp comment line even
                // though the comment argument is null.
                p.store(out, null);
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to store uder name and password");
        }
    }

    /**
     * read property from the application's properties file
     */
    public static String getPropFromAppPropFile(String propName) {
        Configuration.getInstance().checkConfiguration();
        if(propName == null || propName.isEmpty()) {
            throw new RuntimeException("Property: " + propName + " must not be null or empty");
        }

        File f = new File(Configuration.getInstance().getAppPropPath());

        // Reading, unlike storing, never creates the file, so a missing file is an error instead
        // of an empty result.
        if(!f.exists()) {
            throw new RuntimeException("Failed to Find " + APP_PROP_FILE_NAME + " file at: " + f.getAbsolutePath());
        }

        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to read property: " + propName + "from: " + APP_PROP_FILE_NAME);
        }
        // Returns null when the key is absent, which the read helpers below treat as not stored.
        return p.getProperty(propName);
    }

    /**
     * remove property from the application's properties file
     */
    private static String removePropFromAppPropFile(String propName) {
        Configuration.getInstance().checkConfiguration();
        if(propName == null || propName.isEmpty()) {
            throw new RuntimeException("Property: " + propName + " must not be null or empty");
        }

        File f = new File(Configuration.getInstance().getAppPropPath());

        if(!f.exists()) {
            throw new RuntimeException("Failed to Find " + APP_PROP_FILE_NAME + " file at: " + f.getAbsolutePath());
        }

        Properties p = new Properties();
        try {
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            }
            // Removing a key that is absent is a no-op, yet the file is still rewritten.
            p.remove(propName);
            try (FileOutputStream out = new FileOutputStream(f)) {
                p.store(out, null);
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to remove property: " + propName + "from: " + APP_PROP_FILE_NAME);
        }
        return p.getProperty(propName);
    }

    /**
     * Read password from {@link Configuration#getAppPropPath()}
     * @return null if not found
     */
    public static String readPasswordFromAppPropFile() {
        String decryptedPass = null;
        String pass = getPropFromAppPropFile(AppPropConst.USER_PASSWORD.toString());
        // A missing key yields null without calling decrypt, so only a stored but undecryptable
        // value throws.
        if(pass != null) {
            try {
                decryptedPass = EncryptUtils.decrypt(pass, "ENCRYPTION_KEY_PLACEHOLDER");
            } catch (Exception e) {
                throw new RuntimeException("Failed to decrypt password");
            }
        }
        return decryptedPass;
    }

    /**
     * Read user name from {@link Configuration#getAppPropPath()}
     * @return null if not found
     */
    public static String readUserNameFromAppPropFile() {
        String decryptedName = null;
        String name = getPropFromAppPropFile(AppPropConst.USER_NAME.toString());
        if(name != null) {
            try {
                decryptedName = EncryptUtils.decrypt(name, "ENCRYPTION_KEY_PLACEHOLDER");
            } catch (Exception e) {
                throw new RuntimeException("Failed to decrypt username");
            }
        }

        return decryptedName;
    }

    /**
     * read if traffic should be logged from {@link Configuration#getAppPropPath()}
     * @return defaultValue if not found
     */
    public static boolean readLogTraffic(boolean defaultValue) {
        String logTraffic = getPropFromAppPropFile(AppPropConst.LOG_TRAFFIC.toString());
        // Boolean.parseBoolean accepts "true" in any case, so "TRUE" gives true while "yes" or "1"
        // give false; only a missing key falls back to defaultValue.
        return logTraffic == null ?
                defaultValue :
                Boolean.parseBoolean(logTraffic);
    }

    /**
     * Remove all the stored data properties from {@link Configuration#getAppPropPath()}
     */
    public static void cleanAllStoredData() {
        // Each StoredData constant's toString is the property key; each removal reloads and
        // rewrites the file, so n constants cost n full rewrites.
        for (Command.StoredData sd : Command.StoredData.values()) {
            removePropFromAppPropFile(sd.toString());
        }
    }

    public static void loadTrustStore(String path){
        File trustStore = new File(path);
        // A missing path is not an error: GlobalTrustConf keeps whatever store it had and is read
        // as it is.
        if(trustStore.exists()){
            // The trust store is registered with an empty password.
            GlobalTrustConf.instance().setTrustStore(trustStore.getAbsolutePath(), "");
        }

        try {
            GlobalTrustConf.instance().readTrustStore();
        } catch (Exception e) {
            // Unlike loadTrustStoreFromAppProp, a read failure here is fatal to the caller.
            throw new RuntimeException("Failed to read trust store");
        }
    }

    public static void loadTrustStoreFromAppProp() {
        File trustStore = null;

        String path = getPropFromAppPropFile(AppPropConst.TRUSTSTORE_PATH.toString());
        String password = null;
        // Without a stored path the password lookup is skipped, and the store already set in
        // GlobalTrustConf is read below.
        if (path != null) {
            trustStore = new File(path);
            password = getPropFromAppPropFile(AppPropConst.TRUSTSTORE_PASSWORD.toString());
            // A missing password property becomes an empty password instead of null.
            if(password == null){
                password = "";
            } else {
                try {
                    password = EncryptUtils.decrypt(password, "TRUSTSTORE_KEY_PLACEHOLDER");
                    // Trimming strips surrounding whitespace from the decrypted text before it is
                    // passed to GlobalTrustConf.
                    password = password.trim();
                } catch (Exception e) {

                }
            }
        }

        if(trustStore != null && trustStore.exists()) {
            GlobalTrustConf.instance().setTrustStore(trustStore.getAbsolutePath(), password);
        }
        try {
            GlobalTrustConf.instance().readTrustStore();
        } catch (Exception e) {
            // Only logged, so startup continues without the trust store.
            _log.warn("Could not setup trust store",e);
        }
    }

    public static String sendHttpRequestToDaemon(Map<String, String> parameters) throws IOException {
        // Uses 5000 ms for both the connect and the read timeout.
        return sendHttpRequestToDaemon(parameters,5000);
    }

    private static String sendHttpRequestToDaemon(Map<String, String> parameters,int timeout) throws IOException {
        String url = "http://localhost:" + Daemon.HTTP_PORT + "/";

        StringBuffer sb = new StringBuffer();
        // Example: {"cmd": "stop now"} gives "?cmd=stop+now&"; URLEncoder turns spaces into '+',
        // and the trailing '&' stays in the URL.
        if (parameters != null && parameters.size() > 0) {
            sb.append('?');

            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // A null key or value makes URLEncoder.encode throw NullPointerException;
                // parameter order follows the map's iteration order.
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                  .append('=')
                  .append(URLEncoder.encode(entry.getValue(), "UTF-8"))
                  .append('&');
            }
            url += sb.toString();
        }

        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setConnectTimeout(timeout);
        con.setReadTimeout(timeout);
        con.setRequestMethod("GET");

        // getResponseCode sends the request and blocks up to the timeouts set above.
        int responseCode = con.getResponseCode();
        final InputStream is;
        // Codes below 400 read the normal body and 4xx/5xx read the error body, so error text is
        // returned as a string instead of thrown.
        if (responseCode < 400)
            is = con.getInputStream();
        else
            is = con.getErrorStream();
        if (is == null) {
            throw new IOException("The daemon answered " + responseCode + " with no body");
        }

        // Uses the platform default charset, unlike the UTF-8 readers used for process output.
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuffer response = new StringBuffer();
        String inputLine;

        // Line breaks are dropped, so a multi-line reply comes back joined into one line.
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        return response.toString();
    }
    
    public static String shellCommand(String command) throws IOException {
        ProcessBuilder builder = null;
        if (SystemUtils.IS_OS_WINDOWS) {
            // The whole command string goes to cmd /C on Windows and to bash -c elsewhere, so the
            // shell parses quotes, pipes and redirections.
            builder = new ProcessBuilder("cmd", "/C", command);
        } else {
            builder = new ProcessBuilder("/bin/bash", "-c", command);
        }
        builder.redirectErrorStream(true);
        Process process = builder.start();
        StringBuilder buf = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        String readLine;
        // There is no timeout, so this blocks until the command closes its output; the exit code
        // is never checked.
        while ((readLine = reader.readLine()) != null) {
            buf.append(readLine).append('\n');
        }
        reader.close();
        return buf.toString();
    }

    public static void unzipArchive(File archive, File outputDir) {
        // try-with-resources closes the archive whether extraction succeeds or fails.
        try (ZipFile zipfile = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entries are extracted in archive order; if one fails, files already written stay
                // on disk.
                unzipEntry(zipfile, entry, outputDir);
            }
        } catch (Exception e) {
            _log.error("Error extracting file " + archive, e);
            // The original exception is kept as the cause, so the log and the caller see the same
            // stack trace.
            throw new RuntimeException("Error extracting file " + archive, e);
        }
    }

    private static void unzipEntry(ZipFile zipfile, ZipEntry entry, File outputDir) throws IOException {
        // reject entries whose names point outside the output directory
        String outputDirPath = outputDir.getCanonicalPath() + File.separator;
        // Canonical paths resolve "..", so with outputDir /tmp/out the entry "../x" maps to /tmp/x
        // and fails; the appended separator also stops /tmp/output2 from matching /tmp/out.
        if (!new File(outputDir, entry.getName()).getCanonicalPath().startsWith(outputDirPath)) {
            throw new IOException("Zip entry is outside of the target dir: " + entry.getName());
        }

        if (entry.isDirectory()) {
            // Directory entries end in '/' and only create the folder; no data is copied for them.
            createDir(new File(outputDir, entry.getName()));
            return;
        }

        File outputFile = new File(outputDir, entry.getName());
        // Archives may list a file before its folder or omit folder entries, so missing parents
        // are created here.
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        try (BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
             BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile))){

            // Existing files at the target path are overwritten.
            IOUtils.copy(inputStream, outputStream);
        }
    }

    private static void createDir(File dir) {
        _log.trace("Creating" + dir.getName());
        // mkdirs returns false when the folder already exists, so the isDirectory check accepts
        // that case; it throws only when the folder is still missing or the path is a regular
        // file.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }
}
