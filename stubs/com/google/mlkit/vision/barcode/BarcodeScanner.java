package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

/**
 * Stand-in for ML Kit's barcode scanner client (see BarcodeScanning): finds the codes in a frame.
 */
public interface BarcodeScanner
{
	Task<List<Barcode>> process(InputImage image);

	/** Releases the client; this one holds nothing native, so there is nothing to free. */
	default void close()
	{
	}
}
