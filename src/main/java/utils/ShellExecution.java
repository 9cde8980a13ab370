package utils;

import java.io.IOException;

/**
 * Runs shell lines; named for the macOS commands the daemon runs with it.
 */
public class ShellExecution {

    /**
     * @return the output of the line, standard error included
     */
    public static String runMacCommand(String command) throws IOException {
        return Utils.shellCommand(command);
    }

    /**
     * @throws IOException when the line cannot run or ends with a non-zero status
     */
    public static void runMacCommandThrows(String command) throws IOException {
        Process process = new ProcessBuilder("/bin/bash", "-c", command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        try {
            if (process.waitFor() != 0) {
                throw new IOException("Command failed with status " + process.exitValue() + ": " + command + "\n" + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running: " + command, e);
        }
    }
}
