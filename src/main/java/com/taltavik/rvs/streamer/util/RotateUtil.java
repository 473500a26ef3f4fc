package com.taltavik.rvs.streamer.util;

/**
 * Rotates a 4:2:0 frame clockwise. format 1 is NV21 (Y plane, then interleaved V/U pairs), 2 is
 * YV12 (Y, then the V plane, then the U plane). mode 1 turns by 90 degrees (the result is h wide
 * and w high), 2 by 180, 3 by 270. The result is a new array of w*h*3/2 bytes.
 */
public class RotateUtil {

    public static byte[] rotate(byte[] src, int format, int w, int h, int mode) {
        byte[] dst = new byte[w * h * 3 / 2];
        rotatePlane(src, 0, dst, 0, w, h, 1, mode);
        int cw = w / 2;
        int ch = h / 2;
        if (format == 1) {
            // Each V/U pair moves as one 2-byte element.
            rotatePlane(src, w * h, dst, w * h, cw, ch, 2, mode);
        } else {
            rotatePlane(src, w * h, dst, w * h, cw, ch, 1, mode);
            rotatePlane(src, w * h + cw * ch, dst, w * h + cw * ch, cw, ch, 1, mode);
        }
        return dst;
    }

    /** Rotates a w x h plane of elements of size bytes each. */
    private static void rotatePlane(byte[] src, int srcOff, byte[] dst, int dstOff, int w, int h,
            int size, int mode) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int to;
                switch (mode) {
                    case 1: // to column h-1-y, row x, in a plane h wide
                        to = x * h + (h - 1 - y);
                        break;
                    case 2:
                        to = (h - 1 - y) * w + (w - 1 - x);
                        break;
                    case 3: // to column y, row w-1-x, in a plane h wide
                        to = (w - 1 - x) * h + y;
                        break;
                    default:
                        to = y * w + x;
                        break;
                }
                int from = srcOff + (y * w + x) * size;
                to = dstOff + to * size;
                dst[to] = src[from];
                if (size == 2) {
                    dst[to + 1] = src[from + 1];
                }
            }
        }
    }
}
