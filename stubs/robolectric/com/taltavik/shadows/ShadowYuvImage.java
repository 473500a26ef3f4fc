/*
 * Stand-in for the platform's native NV21-to-JPEG encoder behind YuvImage, which Robolectric does
 * not have: a Robolectric shadow doing the same conversion in Java, written with the JDK's JPEG
 * writer at the quality asked for.
 */
package com.taltavik.shadows;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {
	@RealObject
	private YuvImage real;

	@Implementation
	protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
		// Unlike Android's YuvImage, this ignores the image's format and strides and reads NV21
		// with rows exactly width bytes apart, and it does not first check that the rectangle lies
		// inside the image.
		byte[] yuv = real.getYuvData();
		int width = real.getWidth();
		int frameSize = width * real.getHeight();
		BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < rect.height(); y++) {
			for (int x = 0; x < rect.width(); x++) {
				int sy = y + rect.top;
				int sx = x + rect.left;
				int luma = (yuv[sy * width + sx] & 0xff) - 16;
				int chroma = frameSize + (sy / 2) * width + (sx & ~1);
				int v = (yuv[chroma] & 0xff) - 128;
				int u = (yuv[chroma + 1] & 0xff) - 128;
				int r = clamp((298 * luma + 409 * v + 128) >> 8);
				int g = clamp((298 * luma - 100 * u - 208 * v + 128) >> 8);
				int b = clamp((298 * luma + 516 * u + 128) >> 8);
				image.setRGB(x, y, (r << 16) | (g << 8) | b);
			}
		}
		try {
			ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			// Android's YuvImage rejects a quality outside 0 to 100 with IllegalArgumentException
			// before encoding, but here such a value reaches setCompressionQuality, which throws
			// for anything outside 0 to 1.
			param.setCompressionQuality(quality / 100f);
			ImageOutputStream out = ImageIO.createImageOutputStream(stream);
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, null), param);
			out.flush();
			writer.dispose();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}
}
