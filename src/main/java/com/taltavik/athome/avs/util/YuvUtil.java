/*
 * Converts and composes NV21-style frames: a full-size Y plane followed by rows of interleaved V
 * and U bytes at half resolution in both directions. argbToYuv turns an ARGB overlay into that
 * layout. blendFrame mixes the overlay into a frame near its bottom-left corner using the ARGB
 * alpha. repackFrame centres a 640×480 frame inside a 1280×720 one.
 */
package com.taltavik.athome.avs.util;

public class YuvUtil {

    public static void argbToYuv(int[] argb, byte[] yuv, int width, int height){
        int frameSize = width * height;

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int rgb = argb[j * width + i];

                int B = rgb & 0xFF;
                int G = (rgb >> 8) & 0xFF;
                int R = (rgb >> 16) & 0xFF;
                int A = (rgb >> 24) & 0xFF;

                // Integer BT.601 studio-range formulas: white (255,255,255) gives Y =
                // (56100+128)>>8 + 16 = 235 and U = V = 128.
                int Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                int U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                int V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                Y = Y < 0 ? 0 : (Y > 255 ? 255 : Y);
                U = U < 0 ? 0 : (U > 255 ? 255 : U);
                V = V < 0 ? 0 : (V > 255 ? 255 : V);

                yuv[j * width + i] = (byte) Y;
                // Each 2×2 block shares one V,U pair at an even offset in its chroma row. All four
                // pixels write it, so the last one, the bottom-right pixel, wins.
                yuv[(j / 2) * width + frameSize + (i & ~(1)) + 0] = (byte) V;
                yuv[(j / 2) * width + frameSize + (i & ~(1)) + 1] = (byte) U;

            }
        }
    }

    public static void blendFrame(byte[] frame, byte[] overlayYuv, int[] overlayArgb, int overlayW, int overlayH, int frameW, int frameH){

        int frameSize = frameW * frameH;
        int overlaySize = overlayW * overlayH;
        int startX = 8;
        // The overlay sits 8 pixels in from the left and 8 up from the bottom; e.g. frameH 480 and
        // overlayH 32 give startY 440 and a chroma row offset of 220.
        int startY = frameH - overlayH - startX;

        // Any out-of-range index is caught and printed, and the pixels blended before it stay
        // changed.
        try {
            for (int y = 0; y < overlayH; ++y) {
                for (int x = 0; x < overlayW; ++x) {
                    int alpha = (overlayArgb[x + y * overlayW] >> 24) & 0xFF;
                    int frameYOff = (y + startY) * frameW + x + startX;
                    int overlayVuOff = (y / 2) * overlayW + overlaySize + (x / 2 * 2);
                    int frameUOff = (y / 2 + (startY >> 1)) * frameW + frameSize + x / 2 * 2 + startX + 1;
                    int frameVOff = (y / 2 + (startY >> 1)) * frameW + frameSize + x / 2 * 2 + startX;
                    int frameY = frame[frameYOff] & 0xFF;
                    int overlayY = overlayYuv[x + y * overlayW] & 0xFF;
                    int frameU = frame[frameUOff] & 0xFF;
                    int overlayU = overlayYuv[overlayVuOff + 1] & 0xFF;
                    int frameV = frame[frameVOff] & 0xFF;
                    int overlayV = overlayYuv[overlayVuOff] & 0xFF;
                    // (v << 8) - v is v × 255, so this is v + (overlay − v) × alpha / 255; e.g.
                    // frame 100, overlay 200, alpha 128 gives (25500 + 12800) / 255 = 150.
                    frame[frameYOff] = (byte) ( ((frameY << 8) - frameY + (overlayY - frameY) * alpha) / 255);
                    frame[frameUOff] = (byte) ( ((frameU << 8) - frameU + (overlayU - frameU) * alpha) / 255);
                    frame[frameVOff] = (byte) ( ((frameV << 8) - frameV + (overlayV - frameV) * alpha) / 255);


                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void repackFrame(byte[] orig, byte[] dest){
        int height = 480;
        int width = 640;
        int newH = 720;
        int newW = 1280;
        // The offsets centre the image 120 rows down and 320 columns across, and chroma rows move
        // down by 60. dest must hold at least 1280×720×3/2 = 1,382,400 bytes and orig 460,800.
        // Bytes outside the centred area are left as they were.
        int offY = (newH - height) / 2;
        int offX = (newW - width) / 2;
        int bufferSize = width * height;
        int newBufferSize = newH * newW;

        try {
            for (int j = 0; j < height; ++j) {
                for (int i = 0; i < width; ++i) {
                    dest[(j + offY) * newW + (i + offX)] = orig[j * width + i];
                }
            }
            for (int j = 0; j < height / 2; ++j) {
                for (int i = 0; i < (width / 2); ++i) {
                    dest[(j + offY / 2) * newW + newBufferSize + (i * 2 + offX)] = orig[j * width + bufferSize + (i * 2)];
                    dest[(j + offY / 2) * newW + newBufferSize + (i * 2 + offX) + 1] = orig[(j * width) + bufferSize + (i * 2) + 1];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
