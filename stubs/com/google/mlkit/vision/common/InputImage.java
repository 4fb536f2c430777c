package com.google.mlkit.vision.common;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Stand-in for ML Kit's input image (see com.google.mlkit.vision.barcode.BarcodeScanning): a camera
 * frame in YUV_420_888, of which the scanner reads the luminance (Y) plane. Codes are found in any
 * orientation, so the rotation is kept only as given.
 */
public class InputImage
{
	public final int mWidth;
	public final int mHeight;
	public final int mRowStride;
	public final byte[] mLuminance;
	public final int mRotationDegrees;

	private InputImage(int width, int height, int rowStride, byte[] luminance, int rotationDegrees)
	{
		mWidth = width;
		mHeight = height;
		mRowStride = rowStride;
		mLuminance = luminance;
		mRotationDegrees = rotationDegrees;
	}

	public static InputImage fromMediaImage(Image image, int rotationDegrees)
	{
		if (image.getFormat() != ImageFormat.YUV_420_888) {
			throw new IllegalArgumentException("Only YUV_420_888 frames are supported");
		}
		Image.Plane plane = image.getPlanes()[0];
		ByteBuffer buffer = plane.getBuffer().duplicate();
		buffer.rewind();
		byte[] luminance = new byte[buffer.remaining()];
		buffer.get(luminance);
		return new InputImage(image.getWidth(), image.getHeight(), plane.getRowStride(), luminance, rotationDegrees);
	}
}
