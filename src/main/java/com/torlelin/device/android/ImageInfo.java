/*
 * Mutable holder for a captured image together with background, timeout and running flags.
 */
package com.torlelin.device.android;

import java.awt.image.BufferedImage;

public class ImageInfo {
	public BufferedImage img = null;
	public boolean isInBackground = false;
	public boolean timeout = false;
	public boolean running = true;
}
