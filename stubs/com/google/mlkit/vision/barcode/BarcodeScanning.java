package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's barcode scanning. ML Kit decodes in a native library built only for
 * Android devices (bionic libc, liblog, libjnigraphics), which a JVM host can't load, so this
 * scanner hands the frame's luminance to ZXing (com.google.zxing:core) instead. As with ML Kit,
 * the work runs off the calling thread and the task's listeners run on the main thread; a frame
 * without a readable code gives an empty list.
 */
public class BarcodeScanning
{
	private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

	public static BarcodeScanner getClient(BarcodeScannerOptions options)
	{
		final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		List<BarcodeFormat> formats = new ArrayList<>();
		for (int format : options.mFormats) {
			if (format == Barcode.FORMAT_QR_CODE) {
				formats.add(BarcodeFormat.QR_CODE);
			} else if (format == Barcode.FORMAT_AZTEC) {
				formats.add(BarcodeFormat.AZTEC);
			}
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

		return new BarcodeScanner()
		{
			@Override
			public Task<List<Barcode>> process(final InputImage image)
			{
				return Tasks.call(EXECUTOR, new Callable<List<Barcode>>()
				{
					@Override
					public List<Barcode> call()
					{
						List<Barcode> barcodes = new ArrayList<>();
						PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.mLuminance, image.mRowStride,
								image.mHeight, 0, 0, image.mWidth, image.mHeight, false);
						try {
							Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
							barcodes.add(new Barcode(result.getText()));
						} catch (ReaderException notFound) {
						}
						return barcodes;
					}
				});
			}
		};
	}
}
