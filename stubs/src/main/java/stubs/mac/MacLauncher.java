package stubs.mac;

import daemon.Daemon;

import java.nio.channels.ServerSocketChannel;

import org.newsclub.net.unix.AFUNIXSocket;

/**
 * Stand-in for a macOS host (not part of the program): starts the daemon as it starts on a Mac, on
 * a machine that is not one. junixsocket picks its native library by os.name, and the JDK its
 * socket options, so both are loaded first; then os.name is set to "Mac OS X", which the daemon's
 * OSDetector reads.
 */
public class MacLauncher {

	public static void main(String[] args) throws Exception {
		if (!AFUNIXSocket.isSupported()) {
			throw new IllegalStateException("junixsocket has no native library for this machine");
		}
		ServerSocketChannel.open().close();
		System.setProperty("os.name", "Mac OS X");
		Daemon.main(args);
	}
}
