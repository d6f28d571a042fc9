package com.welvifen.grFinger;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Random;
import javax.imageio.ImageIO;

/**
 * Synthetic fingerprints for the tests, 300 x 400 pixels at 500 dpi: ridges in rings around a
 * core, each of a dozen random points of the seed adding one minutia.
 */
final class Fingers {
    static final int WIDTH = 300;
    static final int HEIGHT = 400;

    private Fingers() {
    }

    /**
     * Returns the gray pixels of the finger of seed, moved right by shift pixels.
     */
    static byte[] pixels(long seed, int shift) {
        Random random = new Random(seed);
        double[][] points = new double[12][];
        for (int i = 0; i < points.length; i++) {
            points[i] = new double[] {60 + random.nextInt(180), 60 + random.nextInt(280), random.nextBoolean() ? 1 : -1};
        }
        byte[] pixels = new byte[WIDTH * HEIGHT];
        for (int i = 0; i < pixels.length; i++) {
            double x = i % WIDTH - shift;
            double y = i / WIDTH;
            double phase = 2 * Math.PI * Math.hypot(x - WIDTH / 2, y - HEIGHT / 2) / 9;
            for (double[] point : points) {
                phase += point[2] * Math.atan2(y - point[1], x - point[0]);
            }
            pixels[i] = (byte) (128 + 110 * Math.cos(phase));
        }
        return pixels;
    }

    /**
     * Writes the finger of seed, moved by shift pixels, as an 8-bit gray BMP with no resolution.
     */
    static File bmp(File folder, long seed, int shift) throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
        image.getRaster().setDataElements(0, 0, WIDTH, HEIGHT, pixels(seed, shift));
        File file = new File(folder, "finger" + seed + "-" + shift + ".bmp");
        ImageIO.write(image, "bmp", file);
        return file;
    }
}
