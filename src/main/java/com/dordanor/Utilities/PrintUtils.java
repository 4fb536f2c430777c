/*
 * Prints a list of bitmaps as one photo print job through the system print framework, one bitmap
 * per page. print() starts the job with 200-mil (0.2 inch) minimum margins and hands the framework
 * a PrintBitmapAdapter. The framework then calls onLayout to store the chosen attributes and
 * report the page count, onWrite to draw every bitmap into a PrintedPdfDocument and stream it to
 * the destination, and onFinish to forward completion. The static helpers copy attributes, make a
 * grayscale copy for monochrome output and build the fit-and-center matrix used to place each
 * bitmap.
 */
package com.dordanor.Utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;

import androidx.print.PrintHelper;

import com.dordanor.Cloud.EventLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class PrintUtils {

    /**
     * Used both as the PrintManager job name and as the document name reported from onLayout.
     */
    private static final String PRINT_JOB_NAME = "Dordanor.Photos";
    public static final String PREF_PRINTED = "PrintedPicture";

    /**
     * Of course, the minMargins are not handled properly in API v.23, so set this to false in resulting pdf all margins are set to 0..
     */
    private static final boolean IS_MIN_MARGINS_HANDLING_CORRECT = android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.M;

    private PrintUtils()
    {
        // Prevent instances
    }

    /**
     * Copies only the attributes that are set into a new builder, so a caller can override one
     * field such as the margins and build again. Null values and a zero color or duplex mode are
     * skipped rather than copied. Duplex mode is read only on API 23 and later, where
     * getDuplexMode exists.
     */
    private static PrintAttributes.Builder copyAttributes(PrintAttributes attributes) {
        PrintAttributes.Builder b = new PrintAttributes.Builder();
        if (attributes.getMediaSize() != null) {
            b.setMediaSize(attributes.getMediaSize());
        }
        if (attributes.getResolution() != null) {
            b.setResolution(attributes.getResolution());
        }
        if (attributes.getMinMargins() != null) {
            b.setMinMargins(attributes.getMinMargins());
        }
        if (attributes.getColorMode() != 0) {
            b.setColorMode(attributes.getColorMode());
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (attributes.getDuplexMode() != 0) {
                b.setDuplexMode(attributes.getDuplexMode());
            }
        }
        return b;
    }

    /**
     * Returns the original bitmap itself unless the mode is monochrome; otherwise it returns a new
     * ARGB_8888 copy drawn through a zero-saturation filter. Callers tell the two cases apart by
     * identity and recycle only the copy.
     */
    private static Bitmap convertBitmapForColorMode(Bitmap original, int colorMode) {
        if (colorMode != PrintAttributes.COLOR_MODE_MONOCHROME) {
            return original;
        }

        Bitmap grayscale = Bitmap
                .createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(grayscale);
        Paint p = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        p.setColorFilter(f);
        c.drawBitmap(original, 0, 0, p);
        // Detaches the canvas so it no longer refers to the grayscale bitmap once it is returned.
        c.setBitmap(null);
        return grayscale;
    }

    /**
     * Example: a 1000x500 image in a 600x600 content rect gives a width scale of 0.6 and a height
     * scale of 1.2. Fit takes 0.6, so the image is drawn 600x300 and shifted by (0, 150). Fill
     * takes 1.2, so it is drawn 1200x600 and shifted by (-300, 0). The shift is relative to the
     * content rect's own origin, not to the page.
     */
    private static Matrix getMatrix(int imageWidth, int imageHeight,
                                    RectF content, int fittingMode) {
        Matrix matrix = new Matrix();

        // Compute the scale that fits the width of the printable area.
        float scale = content.width() / imageWidth;

        // Fill mode uses the larger scale so the whole area is covered; otherwise the
        // smaller scale keeps the image inside the content rectangle.
        if (fittingMode == PrintHelper.SCALE_MODE_FILL) {
            scale = Math.max(scale, content.height() / imageHeight);
        }
        else {
            scale = Math.min(scale, content.height() / imageHeight);
        }

        matrix.postScale(scale, scale);

        // Center the content
        final float translateX = (content.width() - imageWidth * scale) / 2;
        final float translateY = (content.height() - imageHeight * scale) / 2;
        matrix.postTranslate(translateX, translateY);

        return matrix;
    }

    /**
     * The bitmap list and the context are fixed at construction. mAttributes is replaced on each
     * onLayout and read by onWrite and writeBitmap, so the framework's layout call must come
     * before any write.
     */
    public static class PrintBitmapAdapter extends PrintDocumentAdapter {
        private final List<Bitmap> photosToPrint;
        private final Context mContext;
        private final PrintHelper.OnPrintFinishCallback mCallback;
        private PrintAttributes mAttributes;

        /**
         * Wraps a single bitmap in a one-element list, giving a one-page document.
         */
        public PrintBitmapAdapter(Context context, Bitmap photosToPrint,
                                  PrintAttributes attributes, PrintHelper.OnPrintFinishCallback callback) {
            this(context, Collections.singletonList(photosToPrint), attributes, callback);
        }

        public PrintBitmapAdapter(Context context, List<Bitmap> photosToPrint,
                                  PrintAttributes attributes, PrintHelper.OnPrintFinishCallback callback) {
            this.photosToPrint = photosToPrint;
            this.mCallback = callback;
            mContext = context;
            mAttributes = attributes;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes,
                             PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                             LayoutResultCallback callback, Bundle metadata) {
            mAttributes = newAttributes;
            // On API 23 the stored margins are forced to zero. writeBitmap later builds a
            // throwaway document from these attributes, so the content rect it measures covers the
            // whole page.
            if (!IS_MIN_MARGINS_HANDLING_CORRECT) {
                mAttributes = copyAttributes(mAttributes)
                        .setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0)).build();
            }

            // Page count equals the number of bitmaps, so an empty list reports zero pages.
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(PRINT_JOB_NAME)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                    .setPageCount(photosToPrint.size())
                    .build();

            // Reports the layout as changed whenever the framework's new attributes differ from
            // the old ones. The comparison uses the framework's attributes, not the zero-margin
            // copy.
            callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal, WriteResultCallback callback) {
            PrintAttributes.Builder b = copyAttributes(mAttributes);
            // Missing or all-zero margins, which always happens on API 23 after onLayout, are
            // replaced by 200 mils on each side for the document that is actually written.
            if (mAttributes.getMinMargins() == null || mAttributes.getMinMargins()
                    .equals(new PrintAttributes.Margins(0, 0, 0, 0))) {
                b.setMinMargins(new PrintAttributes.Margins(200, 200, 200, 200));
            }

            final PrintedPdfDocument pdfDocument = new PrintedPdfDocument(mContext, b.build());

            try {
                // Writes every bitmap no matter which page ranges were requested, and reports
                // ALL_PAGES at the end. Cancellation is checked after each page. The early return
                // still runs the finally block, which closes both the document and the descriptor.
                for (int i = 0; i < photosToPrint.size(); i++) {
                    writeBitmap(i, pdfDocument, cancellationSignal);
                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                        return;
                    }
                }
                pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
            } catch (Throwable t) {
                Log.e("PRINT", "Error writing printed content", t);
                callback.onWriteFailed(t.getLocalizedMessage());
                return;
            } finally {
                pdfDocument.close();
                if (destination != null) {
                    try {
                        destination.close();
                    } catch (IOException ioe) {
                        // ignore these
                    }
                }
            }

            // Reached only when every page was written without cancellation or error.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        }

        @Override
        public void onFinish() {
            // Forwards completion to the callback given at construction. print() always supplies
            // one.
            if (mCallback != null) {
                mCallback.onFinish();
            }
        }

        /**
         * The page number is the list index. Cancellation is checked before the page is started,
         * so a cancelled write leaves no half-built page. After finishPage, a cancel returns
         * before the grayscale copy is recycled.
         */
        void writeBitmap(int pageNum, PrintedPdfDocument pdfDocument,
                         CancellationSignal cancellationSignal) {
            Bitmap bitmap = photosToPrint.get(pageNum);
            if (cancellationSignal.isCanceled()) {
                return;
            }
            Bitmap convertedBitamp = convertBitmapForColorMode(bitmap,
                    mAttributes.getColorMode());
            if (cancellationSignal.isCanceled()) {
                return;
            }

            PdfDocument.Page page = pdfDocument.startPage(pageNum);
            RectF content;
            if (IS_MIN_MARGINS_HANDLING_CORRECT) {
                content = new RectF(page.getInfo().getContentRect());
            }
            else {
                // On API 23 the content rect comes from a separate throwaway document built from
                // the zero-margin attributes, not from the page being drawn. Its first page is
                // opened only to read that rect and is then closed.
                PrintedPdfDocument pdf = new PrintedPdfDocument(mContext, mAttributes);

                PdfDocument.Page testPage = pdf.startPage(1);
                content = new RectF(testPage.getInfo().getContentRect());
                pdf.finishPage(testPage);
                pdf.close();
            }

            Matrix matrix = getMatrix(convertedBitamp.getWidth(), convertedBitamp.getHeight(),
                    content, PrintHelper.SCALE_MODE_FIT);

            // Only on this path is the centered matrix shifted to the content rect's top-left
            // corner and drawing clipped to that rect.
            if (!IS_MIN_MARGINS_HANDLING_CORRECT) {
                matrix.postTranslate(content.left, content.top);
                page.getCanvas().clipRect(content);
            }

            page.getCanvas().drawBitmap(convertedBitamp, matrix, null);
            pdfDocument.finishPage(page);

            if (cancellationSignal.isCanceled()) {
                return;
            }

            // Only the grayscale copy is recycled. The original bitmaps stay owned by the caller.
            if (convertedBitamp != bitmap) {
                // close the bitmap if it's no longer needed
                convertedBitamp.recycle();
            }
        }
    }

    /**
     * Starts the same job without a caller callback. Completion is still logged.
     */
    public static void print(final Context context, final List<Bitmap> photosToPrint){
        print(context, photosToPrint, null);
    }

    /**
     * If the PrintManager service is unavailable, nothing is printed and the callback never runs.
     * The wrapper callback logs PRINT_SENT with the bitmap count when the framework calls the
     * adapter's onFinish, and then notifies the caller.
     */
    public static void print(final Context context, final List<Bitmap> photosToPrint, final PrintHelper.OnPrintFinishCallback callback) {
        PrintManager printManager =
                (PrintManager) context.getSystemService(Context.PRINT_SERVICE);

        // Initial job attributes passed to the framework: 200-mil margins on each side, with the
        // other attributes left unset.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMinMargins(new PrintAttributes.Margins(200, 200, 200, 200)).build();

        if (printManager != null) {
            printManager.print(PRINT_JOB_NAME, new PrintBitmapAdapter(context, photosToPrint, attributes, new PrintHelper.OnPrintFinishCallback() {
                @Override
                public void onFinish() {
                    EventLogger.logEvent("PRINT_SENT", photosToPrint.size());
                    if (callback != null) {
                        callback.onFinish();
                    }
                }
            }), attributes);
        }
    }
}
