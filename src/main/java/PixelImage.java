/*
 * Holds an image as a row-major short array of 16-bit 4444 ARGB pixels so it can be drawn through
 * the Nokia DirectGraphics API. One constructor decodes a resource into that array, and the other
 * copies one cell out of a loaded sheet, so a sprite sheet is read once and then sliced. draw
 * blits the array with alpha.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PixelImage {

    private short width, height;
    public short pixels[];

    public PixelImage(PixelImage img, int column, int row,
            int width, int height, int imageWidth, int imageHeight) {
        this.width = (short) width;
        this.height = (short) height;
        // Cell (column, row) starts at pixel (column*width, row*height), so column 2 of 16 px
        // cells starts at x 32.
        short sx = (short) (column * width), sy = (short) (row * height);
        pixels = new short[width * height];
        for (int i = 0; i < height; i++) {
            // Copies one cell row at a time from sheet row sy + i, starting at column sx.
            System.arraycopy(img.pixels, (i + sy) * img.width + sx,
                    pixels, i * width, width);
        }
    }

    public PixelImage(String resPath)
            throws Exception {
        InputStream is = getClass().getResourceAsStream(resPath);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int b;
        while ((b = is.read()) != -1) {
            bos.write(b);
        }
        is.close();
        byte[] imageBytes = bos.toByteArray();
        Image img = DirectUtils.createImage(imageBytes, 0, imageBytes.length);
        width = (short) img.getWidth();
        height = (short) img.getHeight();
        DirectGraphics directgraphics = DirectUtils.getDirectGraphics(img.getGraphics());
        pixels = new short[width * height];
        directgraphics.getPixels(pixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    public void draw(Graphics g, int sx, int sy) {
        DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, 0, width, sx, sy, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

}
