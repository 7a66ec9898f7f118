/*
 * Wraps one static jcodec decoder. InitCodec creates it together with reusable planes, H264Decode
 * decodes into those planes and converts the cropped picture to RGB565, and UninitCodec drops
 * both, so later decodes return -1.
 */
package com.syrevio.util;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

/**
 * The software H.264 decoder (jcodec): one decoder for the whole app, which callers serialise.
 * H264Decode takes one frame of Annex B NAL units and writes the picture as RGB565, two bytes a
 * pixel, low byte first (as Bitmap.copyPixelsFromBuffer reads it); p[0] is 1 when a picture was
 * written, p[2] and p[3] its width and height.
 */
public class H264Codec
{
	/** Planes for pictures up to 1920x1088. */
	private static final int MAX_WIDTH = 1920, MAX_HEIGHT = 1088;

	private static H264Decoder decoder = null;
	private static byte[][] planes = null;

	public static int InitCodec(byte codecType)
	{
		decoder = new H264Decoder();
		// Planes sized for the largest picture are allocated once and reused by every decode.
		planes = Picture.create(MAX_WIDTH, MAX_HEIGHT, ColorSpace.YUV420J).getData();
		return 0;
	}

	public static void UninitCodec()
	{
		decoder = null;
		planes = null;
	}

	/** Returns the bytes consumed (all of len), or -1 when not initialised or the data is broken. */
	public static int H264Decode(byte[] rgb565Out, byte[] in, int len, int[] p)
	{
		// Cleared first so that every path except a converted picture reports no picture.
		p[0] = 0;
		if (decoder == null)
			return -1;

		Picture pic;
		try {
			pic = decoder.decodeFrame(ByteBuffer.wrap(in, 0, len), planes);
		} catch (RuntimeException e) {
			return -1;
		}
		// A frame that yields no picture still counts as fully consumed.
		if (pic == null)
			return len;

		int w = pic.getCroppedWidth(), h = pic.getCroppedHeight();
		// Rows are addressed by plane width, which can exceed the cropped width; the chroma planes
		// are half size in each direction, hence x >> 1 and y >> 1.
		int stride = pic.getPlaneWidth(0), cStride = pic.getPlaneWidth(1);
		byte[] ys = pic.getPlaneData(0), us = pic.getPlaneData(1), vs = pic.getPlaneData(2);
		int o = 0;
		for (int y = pic.getStartY(); y < pic.getStartY() + h; y++) {
			for (int x = pic.getStartX(); x < pic.getStartX() + w; x++) {
				// the planes hold samples less 128
				int lum = ys[y * stride + x] + 128;
				int u = us[(y >> 1) * cStride + (x >> 1)];
				int v = vs[(y >> 1) * cStride + (x >> 1)];
				// These are fixed-point factors over 256: 359 is about 1.402, 88 and 183 about
				// 0.344 and 0.714, and 454 about 1.773.
				int r = clamp(lum + ((359 * v) >> 8));
				int g = clamp(lum - ((88 * u + 183 * v) >> 8));
				int b = clamp(lum + ((454 * u) >> 8));
				// Keeps the top 5, 6 and 5 bits, so white (255,255,255) packs to 0xFFFF; rgb565Out
				// needs 2*w*h bytes.
				int pixel = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				rgb565Out[o++] = (byte) pixel;
				rgb565Out[o++] = (byte) (pixel >> 8);
			}
		}
		p[0] = 1;
		p[2] = w;
		p[3] = h;
		return len;
	}

	private static int clamp(int c)
	{
		return c < 0 ? 0 : (c > 255 ? 255 : c);
	}
}
