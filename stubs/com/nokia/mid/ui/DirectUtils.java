/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: image creation and access
 * to DirectGraphics, built on MIDP 2.0 calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	/**
	 * Decodes the image bytes (PNG) into a mutable image of the same size, so that its Graphics can
	 * be read with DirectGraphics.getPixels.
	 */
	public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
		Image decoded = Image.createImage(imageData, imageOffset, imageLength);
		Image image = Image.createImage(decoded.getWidth(), decoded.getHeight());
		image.getGraphics().drawImage(decoded, 0, 0, Graphics.TOP | Graphics.LEFT);
		return image;
	}

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
