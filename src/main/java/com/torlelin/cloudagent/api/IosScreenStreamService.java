package com.torlelin.cloudagent.api;

import java.io.InputStream;

/**
 * Represents an IOS screen stream service, in which the screenshot videos are streamed from the server to the client.
 */
public interface IosScreenStreamService {
	
	/**
     * Starts the screen streaming and returns the stream service to client for image inputs processing.
	 *
	 * @param udid the ID of the ios device
     * @param delimiter the delimiter to use
     * @return the stream service to client for image inputs processing.
	 */
    InputStream startScreenStream( @DeviceId String udid, String delimiter) throws Exception;

    /**
     * Stops the screen streaming and closing the stream service gracefully.
     *
     * @param udid the ID of the ios device    
     * @param delimiter the delimiter to use
     */
    void stopScreenStream( @DeviceId String udid, String delimiter);
}
