package com.google.mlkit.vision.barcode;

/**
 * Stand-in for ML Kit's barcode result (ML Kit's scanner runs native code built for Android
 * devices only, which can't be loaded here; see BarcodeScanning): the format constants the app
 * asks for and the decoded text.
 */
public class Barcode
{
	public static final int FORMAT_QR_CODE = 256;
	public static final int FORMAT_AZTEC = 4096;

	private final String mRawValue;

	Barcode(String rawValue)
	{
		mRawValue = rawValue;
	}

	public String getRawValue()
	{
		return mRawValue;
	}
}
