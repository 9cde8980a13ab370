/*
 * Starts a device screen server through a remote service, then fetches screen frames from it over
 * one forwarded socket. The constructor runs init, which starts the server for deviceId, opens the
 * socket to the returned port and closes the service client in finally. Each fetch sends a request
 * byte and reads length-prefixed data back, and any IOException closes the client. close sends a 0
 * byte first, and the closed flag makes every later fetch fail at once.
 */
package com.torlelin.cloudagent.api.wp;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WPScreenClient {
    private static final Logger log = LoggerFactory.getLogger(WPScreenClient.class);

    private int serverPort;
    private String serverHost;
    private String deviceId;

    private Socket connection;

    /**
     * Set by a failed init, by any fetch error, or by close, and never cleared in this class.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);


    public WPScreenClient(int serverPort, String serverHost, String deviceId) {
        this.serverPort = serverPort;
        this.serverHost = serverHost;
        this.deviceId = deviceId;
        init();
    }

    private void init() {
        log.trace("WPScreenClient - init (start screen server)");
        WPDevicesService wpService = null;
        try {
            log.trace("Starting Windows Phone screen server");
            wpService = AgentManagementClientFactory.createWPService(serverHost, serverPort, 60000, false);

            int screenServerPort = wpService.startScreenServer(deviceId);
            log.trace("Screen server was started with port: {}", screenServerPort);
            connection = AgentManagementClientFactory.createForwarderSocket(serverHost, serverPort, "", screenServerPort, false);
        } catch (IOException e) {
            // connection stays null on this path, but closed is now true, so the fetch methods
            // throw before using it.
            log.warn("Could not create socket to screen server", e);
            closed.set(true);
            return;
        } finally {
            if (wpService != null) {
                AgentManagementClientFactory.closeClient(wpService);
            }
        }
    }

    /**
     * getOneImage sends the same value as a literal 1.
     */
    public static final int WP_ASK_SCREEN = 1;


    /**
     * After the request byte, the server sends a big-endian int slice size and that many bytes,
     * then an int JSON size and that many UTF-8 bytes. Example: sizes 0 then 40 give a
     * WPSlicedImage with null slice data and a string decoded from 40 bytes.
     */
    public WPSlicedImage getOneSlicedImage() throws IOException
    {
        if (closed.get())
            throw new IOException("Client already closed.");
        try {
            connection.getOutputStream().write(WP_ASK_SCREEN);
            int mark = 0;
            DataInputStream in = new DataInputStream(connection.getInputStream());

            int size = in.readInt();
            String strJsonMetadata = null;
            if (size < 0) {
                throw new IOException("Could not retrieve image."); // connection has problem
            }
            byte [] arrSlicesByteData = null;
            if ( size > 0 )  // arrSlicesByteData == null if no slices were calculated
            {
                arrSlicesByteData = new byte[size];

                // read can return fewer bytes than asked, so the loop runs until mark reaches
                // size; a return of -1 means the stream ended.
                while (mark < size) {
                    int read = connection.getInputStream().read(arrSlicesByteData, mark, size - mark);
                    if (read < 0) {
                        throw new IOException("Connection closed while reading image.");
                    }
                    mark += read;
                }
            }

            int nJsonSize = in.readInt();
            // Unlike the slice size, zero is rejected here.
            if (nJsonSize <= 0) {
                throw new IOException("Could not retrieve image. No Json size." ); // connection has problem
            }
            byte [] arrJsonByteData = new byte[nJsonSize];

            mark = 0;

            while (mark < nJsonSize) {
                int read = connection.getInputStream().read(arrJsonByteData, mark, nJsonSize - mark);
                if (read < 0) {
                    throw new IOException("Connection closed while reading image.");
                }
                mark += read;
            }
            strJsonMetadata = new String(arrJsonByteData, StandardCharsets.UTF_8);
            WPSlicedImage slicedImage = new WPSlicedImage(arrSlicesByteData,strJsonMetadata );

            return slicedImage;
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    /**
     * Requests one image from the screen server.
     * The response is an int size followed by that many bytes of image content.
     *
     * @return byte array contains image's content
     * @throws IOException if the image could not be read; the client is closed
     */
    @SuppressWarnings("unused")
    public byte[] getOneImage() throws IOException {
        if (closed.get())
            throw new IOException("Client already closed.");
        try {
            connection.getOutputStream().write(1);

            int mark = 0;
            DataInputStream in = new DataInputStream(connection.getInputStream());

            int size = in.readInt();
            // Zero is an error here, unlike the slice size in getOneSlicedImage.
            if (size <= 0)
                throw new IOException("Could not retrieve image."); // connection has problem

            byte[] result = new byte[size];
            while (mark < size) {
                int read = connection.getInputStream().read(result, mark, size - mark);
                if (read < 0) {
                    throw new IOException("Connection closed while reading image.");
                }
                mark += read;
            }
            return result;
        } catch (IOException e) {
            close();
            throw e;
        }
    }


    /**
     * A second call only sets the flag again, because isClosed then skips the socket steps.
     */
    public void close() {
        closed.set(true);
        if (connection != null && !connection.isClosed()) {
            // notify the other end we going down
            try {
                connection.getOutputStream().write(0);
            } catch (IOException ignore) {
            }

            // Both failures are ignored, so the socket close still runs even if the 0 byte cannot
            // be sent.
            try {
                connection.close();
            } catch (IOException ignore) {
            }
        }
    }
}
