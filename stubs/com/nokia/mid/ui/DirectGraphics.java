/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: reads and draws pixels
 * in the 4444 ARGB format, converting through MIDP 2.0's Image.getRGB and Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Reads the pixels of the image that the Graphics draws on. Under MicroEmulator that Graphics
	 * gives its image through getImage(); reflection finds it whichever class loader holds the
	 * emulator's interface.
	 */
	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
			int height, int format) {
		Image image;
		try {
			image = (Image) graphics.getClass().getMethod("getImage").invoke(graphics);
		} catch (Exception e) {
			throw new IllegalArgumentException("Graphics of no image: " + e);
		}
		int[] argb = new int[width * height];
		image.getRGB(argb, 0, width, x, y, width, height);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int c = argb[row * width + col];
				pixels[offset + row * scanlength + col] = (short) (((c >>> 16) & 0xF000)
						| ((c >>> 12) & 0x0F00) | ((c >>> 8) & 0x00F0) | ((c >>> 4) & 0x000F));
			}
		}
	}

	/**
	 * Draws 4444 ARGB pixels at (x, y); without transparency every pixel is drawn opaque.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format) {
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				int a = transparency ? (p >> 12) & 0xF : 0xF;
				argb[row * width + col] = (a * 0x11) << 24 | ((p >> 8) & 0xF) * 0x110000
						| ((p >> 4) & 0xF) * 0x1100 | (p & 0xF) * 0x11;
			}
		}
		graphics.drawRGB(argb, 0, width, x, y, width, height, transparency);
	}
}
