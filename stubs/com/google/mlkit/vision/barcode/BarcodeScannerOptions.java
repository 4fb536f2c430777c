package com.google.mlkit.vision.barcode;

/**
 * Stand-in for ML Kit's scanner options (see BarcodeScanning): the formats to look for.
 */
public class BarcodeScannerOptions
{
	final int[] mFormats;

	private BarcodeScannerOptions(int[] formats)
	{
		mFormats = formats;
	}

	public static class Builder
	{
		private int[] mFormats = new int[0];

		public Builder setBarcodeFormats(int format, int... moreFormats)
		{
			mFormats = new int[moreFormats.length + 1];
			mFormats[0] = format;
			System.arraycopy(moreFormats, 0, mFormats, 1, moreFormats.length);
			return this;
		}

		public BarcodeScannerOptions build()
		{
			return new BarcodeScannerOptions(mFormats);
		}
	}
}
