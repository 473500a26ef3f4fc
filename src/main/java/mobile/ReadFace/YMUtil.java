/*
 * Static image helpers for the tracker. They convert bitmaps to a luma-only buffer of NV21 size,
 * to JPEG bytes or to packed int pixels. They also trim bitmaps to even dimensions, rotate them,
 * and decode NV21 camera data into 24-bit RGB. A static debug flag, toggled by setDebug, controls
 * the message helper i.
 */
package mobile.ReadFace;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

/**
 * Function: 工具类
 */
public class YMUtil {

    static boolean debug = false;

    /**
     * 只填充Y分量，UV分量保持为0
     */
    public static byte[] bitmapToYuv(Bitmap bmp) {
        //图像宽度
        int inputWidth = bmp.getWidth();
        //图像高度
        int inputHeight = bmp.getHeight();
        // Sized for NV21: w*h luma bytes plus w*h/2 chroma bytes. The chroma half stays 0. With
        // odd width or height, the last luma column or row also stays 0, because the loops step in
        // 2x2 blocks.
        byte[] yuv = new byte[inputWidth * inputHeight * 3 / 2];

        int widthDiv2 = inputWidth / 2;
        int heightDiv2 = inputHeight / 2;

        for (int j = 0; j < heightDiv2; j++) { // 以y轴循环
            for (int i = 0; i < widthDiv2; i++) { // x轴循环
                int row = j << 1;
                int col = i << 1;
                int yIndex = row * inputWidth + col;
                int argb = bmp.getPixel(col, row);
                // BT.601 luma in fixed point; the whole sum is shifted because + binds tighter
                // than >>>. White (255,255,255) gives (56100+128)>>>8 = 219, plus 16 = 235; black
                // gives 16.
                yuv[yIndex] = (byte) ((((argb >>> 16) & 0xFF) * 66 + ((argb >>> 8) & 0xFF) * 129 + (argb & 0xFF) * 25 + 128 >>> 8) + 16);
                int nextCol = col + 1;
                argb = bmp.getPixel(nextCol, row);
                yuv[yIndex + 1] = (byte) ((((argb >>> 16) & 0xFF) * 66 + ((argb >>> 8) & 0xFF) * 129 + (argb & 0xFF) * 25 + 128 >>> 8) + 16);
                int nextRow = row + 1;
                argb = bmp.getPixel(col, nextRow);
                int nextRowIndex = yIndex + inputWidth;
                yuv[nextRowIndex] = (byte) ((((argb >>> 16) & 0xFF) * 66 + ((argb >>> 8) & 0xFF) * 129 + (argb & 0xFF) * 25 + 128 >>> 8) + 16);
                argb = bmp.getPixel(nextCol, nextRow);
                yuv[nextRowIndex + 1] = (byte) ((((argb >>> 16) & 0xFF) * 66 + ((argb >>> 8) & 0xFF) * 129 + (argb & 0xFF) * 25 + 128 >>> 8) + 16);
            }
        }
        return yuv;
    }

    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // JPEG at quality 80; recycling follows the compress call, since the encoded bytes are
        // already in the stream.
        bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    public static Bitmap cv_size_image(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each odd dimension is cut by one pixel by drawing the top-left part onto a new RGB_565
        // bitmap, so 641x480 becomes 640x480. A bitmap odd in both dimensions is copied twice.
        // Even-sized input is returned unchanged, in its own config.
        if (width % 2 == 1) {
            width--;
            Bitmap newmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(newmap);
            canvas.drawBitmap(bitmap, 0, 0, new Paint());
            bitmap = newmap;
        }
        if (height % 2 == 1) {
            height--;
            Bitmap newmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(newmap);
            canvas.drawBitmap(bitmap, 0, 0, new Paint());
            bitmap = newmap;
        }
        return bitmap;

    }

    public static void decodeYUV420SP(byte[] rgbBuf, byte[] yuv420sp, int width, int height) {
        final int frameSize = width * height;

        if (rgbBuf == null)
            throw new NullPointerException("buffer 'rgbBuf' is null");
        // The output needs 3 bytes per pixel; the NV21 input needs 1.5.
        if (rgbBuf.length < frameSize * 3)
            throw new IllegalArgumentException("buffer 'rgbBuf' size " + rgbBuf.length + " < minimum " + frameSize * 3);

        if (yuv420sp == null)
            throw new NullPointerException("buffer 'yuv420sp' is null");
        if (yuv420sp.length < frameSize * 3 / 2)
            throw new IllegalArgumentException("buffer 'yuv420sp' size " + yuv420sp.length + " < minimum " + frameSize * 3 / 2);

        int i = 0, y = 0;
        int uvp = 0, u = 0, v = 0;
        int y1192 = 0, r = 0, g = 0, b = 0;

        for (int j = 0, yp = 0; j < height; j++) {
            // Rows j and j+1 share one chroma row: rows 0 and 1 both start at frameSize, and row 2
            // starts at frameSize+width.
            uvp = frameSize + (j >> 1) * width;
            u = 0;
            v = 0;
            for (i = 0; i < width; i++, yp++) {
                y = (0xff & yuv420sp[yp]) - 16;
                if (y < 0)
                    y = 0;
                if ((i & 1) == 0) {
                    // NV21 stores V before U. A pair is read at each even column and reused for
                    // the odd column after it.
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }

                // Integer BT.601 with coefficients scaled by 1024. Results are clamped to 262143
                // (2^18-1) so that >>10 stays within 0..255. For example, Y=235 and U=V=128 give
                // y=219 and 219*1192=261048, which shifted right by 10 is 254 for all three
                // channels.
                y1192 = 1192 * y;
                r = (y1192 + 1634 * v);
                g = (y1192 - 833 * v - 400 * u);
                b = (y1192 + 2066 * u);

                r = r < 0 ? 0 : 262143 < r ? 262143 : r;
                g = g < 0 ? 0 : 262143 < g ? 262143 : g;
                b = b < 0 ? 0 : 262143 < b ? 262143 : b;

                int rgbIndex = yp * 3;
                rgbBuf[rgbIndex] = (byte) (r >> 10);
                rgbBuf[rgbIndex + 1] = (byte) (g >> 10);
                rgbBuf[rgbIndex + 2] = (byte) (b >> 10);
            }
        }
    }

    public static int[] getBGRAImageByte(Bitmap bmp) {
        int inputWidth = bmp.getWidth();
        int inputHeight = bmp.getHeight();
        int[] imagePixels = new int[inputWidth * inputHeight];
        // One ARGB int per pixel, row-major, with stride equal to width. In little-endian memory
        // each int's bytes are B,G,R,A, which matches the FA_FORMAT_BGRA8888 tag the tracker sends
        // with the array.
        bmp.getPixels(imagePixels, 0, inputWidth, 0, 0, inputWidth, inputHeight);
        return imagePixels;
    }

    public static void i(String info) {
        if (debug) {
            // When debug is on, a null or blank message is replaced by a placeholder string.
            if (YMUtil.isEmpty(info))
                info = "*******************************print is empty********************************** ";
        }
    }

    public static boolean isEmpty(String str) {
        // Whitespace-only strings count as empty.
        return str == null || str.trim().length() == 0;
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int lastFrameRotation) {
        Matrix m = new Matrix();
        // Rotates rather than scales, by lastFrameRotation degrees with filtering on. createBitmap
        // sizes the result to fit, so a 90-degree turn swaps width and height.
        m.postRotate(lastFrameRotation);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), m, true);
        return bitmap;
    }

    public static void setDebug(boolean debug) {
        YMUtil.debug = debug;
    }
}
