/*
 * Reports whether os.name contains "OS X", computing this once under a class lock and caching the
 * result.
 */
package utils;

public class OSDetector {


    private static Boolean isMac = null;

    public static boolean isOsx() {
        synchronized (OSDetector.class) {
            if (isMac == null) {
                isMac = System.getProperty("os.name").contains("OS X");
            }
        }
        return isMac;
    }
}
