/*
 * Opens a screen feed for one device and pulls frames from it on demand. The constructor builds a
 * management service client with a one-minute timeout, asks it to start a screen server with the
 * chosen algorithm type, opens a forwarder socket to the port it returns, and then closes the
 * service client. Each fetch writes request byte 1, then reads a big-endian int length followed by
 * that many bytes; the sliced fetch also reads a second length-prefixed UTF-8 JSON block. Any
 * IOException closes the client for good, and close() writes byte 0 before closing the socket. All
 * calls share one socket, so the reads assume one request at a time.
 */
package com.torlelin.cloudagent.api;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IosScreenClient {
	
	private static final Logger _log =  LoggerFactory.getLogger(IosScreenClient.class); 

	/**
	 * These values are passed as algorithmType to startScreenServer; the five-argument constructor
	 * uses SLICING_ALGORITHM.
	 */
	public static final int SLICING_ALGORITHM = 1;
	public static final int CACHING_ALGORITHM = 2;
	private int serverPort;
	private String serverHost;
	private String serverPath;
	private String deviceId;
	private int algorithmType;
	private Socket connection;
	private boolean secured;
	/**
	 * Set by a failed init, by any failed fetch and by close(), and checked before every fetch;
	 * AtomicBoolean makes the flag visible across threads.
	 */
	private AtomicBoolean closed = new AtomicBoolean(false);

	
	
	public IosScreenClient(int serverPort, String serverHost, String serverPath, String udid, boolean secured) {
		this(serverPort, serverHost, serverPath, udid, IosScreenClient.SLICING_ALGORITHM, secured);
	}

	
	public IosScreenClient(int serverPort, String serverHost, String serverPath, String udid, int algorithmType, boolean secured ) {
		this.serverPort = serverPort;
		this.serverHost = serverHost;
		this.serverPath = serverPath;
		this.deviceId =  udid;
		this.algorithmType = algorithmType;
		this.secured = secured;
		init();
	}


	/**
	 * If socket creation throws IOException, the client starts out closed, so each fetch fails at
	 * once with "Client already closed." The service client is closed in finally whether or not
	 * startup succeeded.
	 */
	private void init() {
		IosDevicesService iosService = null;
		try {
			iosService = AgentManagementClientFactory.createIosService(serverHost, serverPort, serverPath, (int)(TimeUnit.MINUTES.toMillis(1)), secured);
			
			int screenServerPort = iosService.startScreenServer(deviceId, algorithmType );
			connection = AgentManagementClientFactory.createForwarderSocket(serverHost, serverPort, serverPath, screenServerPort, secured);
			
		} catch (IOException e) {
			_log.warn("Could not create socket to screen server", e );
			closed.set(true);
		} finally {
			if (iosService != null){
				AgentManagementClientFactory.closeClient(iosService);
			}
		}

	}
	
	
	public IosSlicedImage getOneSlicedImage() throws IOException {
		if(closed.get()) {
			throw new IOException("Client already closed.");
		}
		try {
			connection.getOutputStream().write(1);
			DataInputStream in = new DataInputStream(connection.getInputStream());

			int size = in.readInt();
			String strJsonMetadata = null;
			int mark = 0;
			// A negative size means the server failed. Zero is allowed and leaves
			// arrSlicesByteData null.
			if (size < 0)
				throw new IOException("Could not retrieve image.");
			
			byte[] arrSlicesByteData = null;
			if (size > 0) {	
				arrSlicesByteData = new byte[size];
				mark = 0;
				do {
					// read may return fewer bytes than requested, so the loop repeats until mark
					// reaches size. For example, with size 1000, reads of 600 and then 400 move
					// mark to 600 and then 1000. DataInputStream does no buffering, so reading the
					// raw stream here stays in step with in.readInt.
					int read = connection.getInputStream().read(arrSlicesByteData, mark, size - mark);
					if (read < 0)
						throw new EOFException("Connection closed while reading slice data.");
					mark += read;
				} while (mark < size);
			} // size may be 0, then there is no slice data
			
			int nJsonSize = in.readInt();
			// Unlike the slice block, the JSON block must have a positive length.
			if (nJsonSize <= 0)
				throw new IOException("Could not retrieve image. No Json size.");
			byte[] arrJsonByteData = new byte[nJsonSize];
			mark = 0;
			do {
				int read = connection.getInputStream().read(arrJsonByteData, mark, nJsonSize - mark);
				if (read < 0)
					throw new EOFException("Connection closed while reading Json data.");
				mark += read;
			} while (mark < nJsonSize);
			strJsonMetadata = new String(arrJsonByteData, StandardCharsets.UTF_8);

			IosSlicedImage slicedImage = new IosSlicedImage(arrSlicesByteData, strJsonMetadata);
			
			return slicedImage;
		} catch(IOException e) {
			close();
			throw e;
		} 
	}
	
	public byte[] getOneImage() throws IOException {
		if(closed.get()) {
			throw new IOException("Client already closed.");
		}
		try {
			connection.getOutputStream().write(1);
			DataInputStream in = new DataInputStream(connection.getInputStream());

			int size = in.readInt();
			// Unlike the sliced fetch, a zero length counts as failure here.
			if (size <= 0)
				throw new IOException("Could not retrieve image.");
			
			byte[] result = new byte[size];
			int mark = 0;
			do {
				int read = connection.getInputStream().read(result, mark, size - mark);
				if (read < 0)
					throw new EOFException("Connection closed while reading image.");
				mark += read;
			} while (mark < size);
			
			return result;
		} catch(IOException e) {
			close();
			throw e;
		} 
	}
	
	/**
	 * Byte 0 tells the server the session is over. Errors are ignored because the socket may
	 * already be broken, and calling close again is harmless.
	 */
	public void close() {
		closed.set(true);
		if (connection != null && !connection.isClosed()) {
			try {
				connection.getOutputStream().write(0);
			} catch (IOException ignored) {
			} 
			try {
				connection.close();
			} catch (IOException ignored) {
			} 
		}

	}

}
