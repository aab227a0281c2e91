/*
 * Stand-in for the shop's server, written from the app's API use (shared/api.md), not from
 * the real server. This class draws the placeholder images of api.md §15.
 */
package shopserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** A 64x64 PNG: one filled circle on a light ground, its colour derived from the file name. */
final class Images {

    private static final int SIZE = 64;

    private Images() {
    }

    static byte[] png(String fileName) throws IOException {
        int hash = fileName.hashCode() * 0x9E3779B1;
        int[] rgb = {40 + (hash >>> 24) % 180, 40 + (hash >>> 16 & 0xff) % 180, 40 + (hash >>> 8 & 0xff) % 180};
        int radius = SIZE - 8;

        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < SIZE; y++) {
            pixels.write(0); // filter: none
            for (int x = 0; x < SIZE; x++) {
                int dx = 2 * x - SIZE + 1;
                int dy = 2 * y - SIZE + 1;
                boolean inside = dx * dx + dy * dy <= radius * radius;
                for (int channel : rgb) {
                    pixels.write(inside ? channel : 240);
                }
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(idat)) {
            pixels.writeTo(deflater);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // width, height, bit depth 8, colour type 2 (RGB), compression, filter, interlace
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(SIZE).putInt(SIZE).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        out.write(ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(name);
        out.write(body);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
