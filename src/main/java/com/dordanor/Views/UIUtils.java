/*
 * Android view and window helpers used across the app's screens, all static and stateless except
 * the shared scratch rect used when fitting a drawable. Window helpers set system bar flags, read
 * cutout, status bar and navigation bar sizes from the system, and pick different calls depending
 * on the running API level. Geometry helpers convert dp to pixels and place a drawable or a
 * measured view in a rect. Bitmap helpers decode in two passes: first the size only, then a
 * power-of-two downsampled decode. Other helpers run animations, tooltips, keyboard calls and top
 * cards built from JSON, and keep video captions in step with playback through a 100 ms timer.
 */
package com.dordanor.Views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.github.florent37.viewtooltip.ViewTooltip;
import com.dordanor.Application;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Core.Algo;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.base.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UIUtils {

    /**
     * Generated once when the class loads, so every caller gets the same id, and it never clashes
     * with ids the resource tools assign.
     */
    public static final int BACK_VIEW_ID = View.generateViewId();

    /**
     * Bit flags for setBarsAppearance, combined with OR. The opaque values are 0 and add no bit,
     * so opaque simply means the translucent bit is absent. For example, STATUS_TRANSLUCENT |
     * BARS_TRANSPARENT is 5.
     */
    public static final int NAV_OPAQUE = 0;
    public static final int NAV_TRANSLUCENT = 2;
    public static final int STATUS_OPAQUE = 0;
    public static final int STATUS_TRANSLUCENT = 1;
    public static final int BARS_TRANSPARENT = 4;

    /**
     * Translucency goes through setFlags with a mask covering both translucent flags, so a flag
     * not requested is cleared rather than left as it was. BARS_TRANSPARENT adds or clears
     * no-limits layout and system bar background drawing. Example: 5 turns on translucent status,
     * clears translucent navigation and adds the no-limits flags.
     */
    public static void setBarsAppearance(Window w, int barAppearance) {

        int flags = 0;

        boolean statusTrans = (barAppearance & STATUS_TRANSLUCENT) != 0;
        boolean navTrans = (barAppearance & NAV_TRANSLUCENT) != 0;
        boolean transparentBar = (barAppearance & BARS_TRANSPARENT) != 0;

        if (statusTrans) flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (navTrans) flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        if (transparentBar) {
            w.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        } else {
            w.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // The mask names both translucent flags, so a 0 bit in flags actively clears that flag.
        w.setFlags(flags,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    /**
     * Scales by the display density of the given context, for example 24 dp at density 2.0 gives
     * 48.0 px.
     */
    public static float dpToPx(float dp, Context ctx) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Rounds to the nearest pixel, for example 3 dp at density 1.5 is 4.5 and becomes 5.
     */
    public static int dpToPxi(float dp, Context ctx) {
        return Math.round(dpToPx(dp, ctx));
    }

    /**
     * Center keeps the source size and centres it. The four corner types keep the size and pin it
     * to that corner. Fill stretches to the target. AspectFill covers the target and AspectFit
     * fits inside it, both keeping the aspect ratio and centred. AspectFillTop matches the target
     * width and pins to the top.
     */
    public enum ScaleType {Center, AspectFill, AspectFillTop, AspectFit, TopLeft, TopRight, BottomLeft, BottomRight, Fill}

    /**
     * Scratch rect reused by the drawable overload to avoid an allocation per call. Its contents
     * are overwritten on every call and mean nothing between calls.
     */
    private static Rect gRect = new Rect();

    /**
     * Takes the drawable's intrinsic size as the source rect, computes the placement in gRect,
     * then copies the result into the drawable's bounds.
     */
    public static void scaleInRect(int left, int top, int right, int bottom, Drawable d, ScaleType st) {
        gRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        scaleInRect(left, top, right, bottom, gRect, st);
        d.setBounds(gRect);
    }

    public static void scaleInRect(Rect rect, Drawable d, ScaleType st) {
        scaleInRect(rect.left, rect.top, rect.right, rect.bottom, d, st);
    }

    /**
     * Works in place: only the width and height of srcRect are read, and its position is replaced
     * by the computed placement. Center has no case in the switch, so it keeps scale 1 and the
     * original size and falls through to centring.
     */
    public static void scaleInRect(int left, int top, int right, int bottom, Rect srcRect, ScaleType st) {

        int originalWidth = srcRect.width();
        int originalHeight = srcRect.height();

        // Centered unless the scale type pins the rect to an edge
        boolean center = true;
        float scale = 1.0f;
        int width = originalWidth;
        int height = originalHeight;
        int dx = left;
        int dy = top;

        switch (st) {
            case TopLeft: {
                center = false;
                break;
            }
            case TopRight: {
                center = false;
                dx = right - width;
                break;
            }
            case BottomRight: {
                center = false;
                dx = right - width;
                dy = bottom - height;
                break;
            }
            case BottomLeft: {
                center = false;
                dy = bottom - height;
                break;
            }
            case Fill: {
                center = false;
                width = right - left;
                height = bottom - top;
                break;
            }
            // First scales the longer target side to fit, then checks whether the other side still
            // falls short, and if so rescales from that side. Example: source 400x100 into 300x200
            // is wider, so scale 0.75 gives a height of 75, which is below 200. Scale becomes 2,
            // giving 800x200, centred at dx -250.
            case AspectFill: {
                int dw = right - left;
                int dh = bottom - top;

                boolean wider = dw > dh;
                scale = (wider)
                        ? dw / (float) (width)
                        : dh / (float) (height);

                if (wider) {
                    // Math.round is used so a height that is short only by rounding is not counted
                    // as a gap.
                    if (Math.round(originalHeight * scale) < dh) {
                        height = dh;
                        scale = height / (float) originalHeight;
                    }
                } else {
                    if (Math.round(originalWidth * scale) < dw) {
                        width = dw;
                        scale = width / (float) originalWidth;
                    }
                }

                // Final size comes from the chosen scale and the original size. Example: 100x50
                // into 200x300 uses scale 6 and gives 600x300, so the source covers the target and
                // overflows sideways.
                width = Math.round(scale * originalWidth);
                height = Math.round(scale * originalHeight);
                break;
            }

            // Scale comes from the target width alone, and the rect keeps dx at left and dy at
            // top. The height may end up shorter or taller than the target. Example: 100x50 into a
            // width of 300 gives 300x150 at the top.
            case AspectFillTop: {
                center = false;
                dy = top;
                scale = (right - left) / (float) (width);
                width = Math.round(width * scale);
                height = Math.round(height * scale);
                break;
            }

            // Mirror of AspectFill: it starts from the shorter target side and shrinks again if
            // the other side overflows. Example: 400x100 into 300x200 first uses scale 2 from the
            // height, but 800 is more than 300, so the scale becomes 0.75. The result is 300x75,
            // centred at dy 62.
            case AspectFit: {
                int dw = right - left;
                int dh = bottom - top;

                boolean wider = dw > dh;
                scale = (wider)
                        ? dh / (float) (height)
                        : dw / (float) (width);

                if (wider) {
                    if (Math.round(originalWidth * scale) > dw) {
                        width = dw;
                        scale = width / (float) originalWidth;
                    }
                } else {
                    if (Math.round(originalHeight * scale) > dh) {
                        height = dh;
                        scale = height / (float) originalHeight;
                    }
                }

                width = Math.round(scale * originalWidth);
                height = Math.round(scale * originalHeight);
                break;
            }
        }

        // Integer division drops odd leftover pixels. A source larger than the target gives
        // negative offsets, which still centre it: a width of 600 in a 200-wide target gives dx
        // -200.
        if (center) {
            dx = (right - left - width) / 2 + left;
            dy = (bottom - top - height) / 2 + top;
        }

        srcRect.set(dx, dy, dx + width, dy + height);
    }

    /**
     * Reads the measured size, so the view must already be measured. Horizontally the left edge is
     * clamped to left and the right edge to right, so a view that is too wide starts at left and
     * is cut to the container width. Example: a 140 px view in 0..100 computes x -20, is clamped
     * to 0 and laid out 0..100. Vertical placement is not clamped.
     */
    public static void layoutCenterInRect(int left, int top, int right, int bottom, View view) {
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();
        int containerW = right - left;
        int containerH = bottom - top;

        int x = (containerW - w) / 2;
        x += left;
        int y = (containerH - h) / 2;
        y += top;

        x = Math.max(x, left);

        view.layout(x, y, Math.min((x + w), right), y + h);
    }

    /**
     * The parent must be a View that has already been laid out, because its current width and
     * height form the container at 0,0.
     */
    public static void layoutCenterInParent(View view) {
        View parent = (View) view.getParent();
        layoutCenterInRect(0, 0, parent.getWidth(), parent.getHeight(), view);
    }

    /**
     * Keeps the parent's size but shifts the container by left and top.
     */
    public static void layoutCenterInParent(View view, int left, int top) {
        View parent = (View) view.getParent();
        layoutCenterInRect(left, top, parent.getWidth()+left, parent.getHeight()+top, view);
    }

    /**
     * Centres the drawable's intrinsic size on the point. Halves use integer division, so an odd
     * width of 5 at x 10 gives bounds 8..12, which is 4 px.
     */
    public static void layoutCenterToPoint(Drawable draw, int left, int top) {
        int w = draw.getIntrinsicWidth();
        int h = draw.getIntrinsicHeight();
        draw.setBounds(left - w / 2, top - h / 2, left + w / 2, top + h / 2);
    }

    /**
     * The first pass only fills options.outWidth and outHeight without allocating pixels.
     * calculateInSampleSize then picks the downsampling factor, and the second pass decodes with
     * it.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The whole response is buffered in memory because both decode passes need the bytes and a
     * network stream can be read only once. A read failure is logged and gives null.
     */
    public static Bitmap decodeSampledBitmapFromNetwork(String url, int reqWidth, int reqHeight) {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();

        try (final InputStream in = new URL(url).openStream()) {
            final byte buffer[] = new byte[4096];
            // With a non-empty buffer, read returns at least one byte or -1 at the end of the
            // stream, so this loop copies until the end.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer))
                os.write(buffer, 0, n);
        } catch (IOException e) {
            Log.e("UIUtils", "Unable to read bitmap from network " + url + ". Reason: " + e.getMessage());
            return null;
        }

        byte[] outBuffer = os.toByteArray();

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(outBuffer, 0, outBuffer.length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(outBuffer, 0, outBuffer.length, options);
    }

    /**
     * Same two-pass decode as the file variant, reading the bitmap from an app resource id.
     */
    public static Bitmap decodeSampledBitmapFromResource(Context ctx, int resId, int reqWidth, int reqHeight) {
        Resources r = ctx.getResources();

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(r, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(r, resId, options);
    }

    /**
     * Returns 1 unless the image is larger than the request on either axis. Otherwise it doubles
     * while both half-dimensions divided by the factor stay above the request, so the decoded size
     * stays at or above the request. Example: 4000x3000 with a request of 1000x1000 has halves
     * 2000x1500. The factor 2 passes, but 1000 is not above 1000, so it stops at 2 and the decode
     * is 2000x1500.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (((halfHeight / inSampleSize) > reqHeight) && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * The EXIF orientation is read from the path. If reading the tags fails, as for a path that is
     * not a local file, the orientation stays normal. The bitmap is then decoded downsampled with
     * width and height as the minimum size, and Algo.createScaledBitmap receives it with that
     * orientation. Returns null when the decode fails.
     */
    public static Bitmap createScaledBitmapFromPath( String path, int width, int height, boolean fromNetwork )
    {
        Bitmap originalBitmap;
        Matrix m = new Matrix();
        int orientationInfo = ExifInterface.ORIENTATION_NORMAL;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
            orientationInfo = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {

        }

        if (fromNetwork)
            originalBitmap = decodeSampledBitmapFromNetwork(path, width, height);
        else
            originalBitmap = decodeSampledBitmapFromPath(path, width, height);

        Bitmap photoBitmap = null;
        if (originalBitmap != null) {
            photoBitmap = Algo.createScaledBitmap(originalBitmap, width, height, orientationInfo, false);
            // The intermediate bitmap is recycled only when a different bitmap came back, since
            // recycling the returned one would hand the caller an unusable bitmap.
            if (photoBitmap != originalBitmap)
                originalBitmap.recycle();
        }

        return photoBitmap;
    }

    /**
     * Uses maxSize for both bounds, so the request is square.
     */
    public static Bitmap createScaledBitmapFromPath( String path, int maxSize, boolean fromNetwork ) {
        return createScaledBitmapFromPath(path, maxSize, maxSize, fromNetwork);
    }

    public static Bitmap createScaledBitmapFromPath( String path, int maxSize ) {
        return createScaledBitmapFromPath(path, maxSize, false);
    }

    /**
     * mutate() gives this drawable its own state, so the tint does not spread to other drawables
     * loaded from the same resource.
     */
    public static Drawable getTintedDrawable(int drawable, Context ctx, int color){
        Drawable retVal = ctx.getResources().getDrawable(drawable, null).mutate();
        retVal.setTint(color);
        return retVal;
    }

    /**
     * percent is the weight of color1: 1 gives color1 and 0 gives color2, and it is expected to
     * lie within 0..1. Each channel is truncated by the int cast. Example: white and black at 0.25
     * give 255 × 0.25 = 63.75, which becomes 63 per colour channel, while alpha stays 255.
     */
    public static int blendColors(int color1, int color2, float percent) {
        float inverse_percent = 1.0f - percent;

        return Color.argb( (int)(Color.alpha(color1) * percent + Color.alpha(color2) * inverse_percent),
                            (int)(Color.red(color1) * percent + Color.red(color2) * inverse_percent),
                            (int)(Color.green(color1) * percent + Color.green(color2) * inverse_percent),
                            (int)(Color.blue(color1) * percent + Color.blue(color2) * inverse_percent));
    }

    /**
     * The gradient runs across the colors array in the given orientation and is set as the view
     * background.
     */
    public static View createLinearGradientView(Context context, GradientDrawable.Orientation orintation, int[] colors) {
        View view = new View(context);
        GradientDrawable gd = new GradientDrawable(orintation, colors);
        view.setBackground(gd);
        view.setWillNotDraw(true);

        return view;
    }

    /**
     * Compares the full display size with the size apps may use. Any height difference counts as a
     * navigation bar. Example: a real height of 2400 and a usable height of 2280 leave 120, so the
     * result is true.
     */
    public static boolean hasSoftNav( Context context )
    {
        Point sizeReal = new Point();
        Point size = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        display.getRealSize(sizeReal);
        display.getSize(size);

        int softNavHeight = sizeReal.y - size.y;

        return softNavHeight > 0;
    }
    /**
     * From API 28, reads the safe top inset of the display cutout from the decor view's root
     * insets, and falls back to the status bar height when there is no cutout. Root insets are
     * null before the view is attached, and that exception, like any other here, is logged and
     * gives 0.
     */
    public static int getWindowTopMargin( Activity activity )
    {
        try {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
            {
                WindowInsets windowInsets =
                        activity.getWindow().getDecorView().getRootWindowInsets();
                if( windowInsets.getDisplayCutout() == null )
                    return getStatusBarHeight();
                return (int) windowInsets.getDisplayCutout().getSafeInsetTop();
            }
            return getStatusBarHeight();
        }
        catch (Exception e)
        {
            Log.w("UIUtils", "getWindowTopMargin exception " + e.getMessage());
            return 0;
        }
    }

    /**
     * From API 29, the default display's cutout safe top inset is used when there is a cutout.
     * Otherwise it reads the system dimen named status_bar_height, and uses 24 dp when that
     * resource id cannot be found. Uses the application context, so no activity is needed.
     */
    public static int getStatusBarHeight()
    {
        int result = 0;


        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
        {
            WindowManager wm = (WindowManager) Application.get().getSystemService(Context.WINDOW_SERVICE);
            DisplayCutout cutout = wm.getDefaultDisplay().getCutout();
            if (cutout != null)
                return cutout.getSafeInsetTop();
        }

        int resourceId = Application.get().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = Application.get().getResources().getDimensionPixelSize(resourceId);
        else
        {
            Log.w("UIUtils", "Unable to get status bar height, using constant");
            result = dpToPxi(24f, Application.get());
        }

        return result;
    }

    public static int getNavBarHeight()
    {
        return getNavBarHeight(null);
    }

    /**
     * Returns 0 when hasSoftNav finds no bar, when the activity is in multi-window mode (API 24
     * and up, only with an activity), or when the dimen is missing. The dimen depends on
     * orientation: portrait always uses navigation_bar_height, landscape uses
     * navigation_bar_height_landscape on tablets and navigation_bar_width on phones.
     */
    public static int getNavBarHeight( Activity acti )
    {
        Context context = (acti != null) ? acti : Application.get();

        if( hasSoftNav(context))
        {
            // No nav bar height while in multi-window mode
            if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && (acti != null) )
            {
              try {
                // A failure while asking about multi-window mode is ignored, and the height lookup
                // carries on.
                boolean isInMultiWindow = acti.isInMultiWindowMode();
                if (isInMultiWindow)
                  return 0;
              }
              catch (Exception e)
              {

              }
            }

            Resources resources = context.getResources();
            // Retrieve the correct id to access the navigation height from the OS
            int orientation = resources.getConfiguration().orientation;
            int resourceId;
            if( isTablet(context))
            {
              resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ?
                      "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
            }
            else
            {
              resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ?
                      "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
            }

          // Retrieve the size of the navigation height from the OS
            if (resourceId > 0)
                return resources.getDimensionPixelSize(resourceId);
        }

        return 0;
    }

    /**
     * Masks out the screen size class and treats large and xlarge as tablets, relying on size
     * constants that grow from small up to xlarge.
     */
    public static boolean isTablet(Context c)
    {
        return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Only a context that is itself an Activity yields a window. A view whose context wraps an
     * activity gets null because the context is not unwrapped.
     */
    public static Window getWindowForView( View view )
    {
        if( view == null )
            return null;

        Context context = view.getContext();
        if( context != null && context instanceof Activity )
            return ((Activity)context).getWindow();

        return null;
    }

    /**
     * Reports a colour only for a ColorDrawable background. No view, no background and any other
     * drawable all give 0, the same value as a transparent colour.
     */
    public static int getBackgroundColor(View view) {
        if (view == null)
            return 0;
        Drawable background = view.getBackground();
        if (background == null)
            return 0;
        if (background instanceof ColorDrawable)
          return ((ColorDrawable) background).getColor();
        return 0;
    }

    /**
     * Resolves selectableItemBackground from the view's theme to a resource id and uses it as the
     * background. If the attribute is missing the id is 0, which removes the background. The
     * TypedArray is recycled after reading, as its API requires.
     */
    public static void makeClickable(View view){
        int[] attribute = new int[] {R.attr.selectableItemBackground};
        TypedArray array = view.getContext().obtainStyledAttributes(attribute);
        view.setBackgroundResource(array.getResourceId(0,0));
        view.setClickable(true);
        array.recycle();
    }

    /**
     * Predicate BFS uses to pick a view.
     */
    public interface BFSCondition {
        public boolean matches(View view);
    }

    /**
     * Breadth-first search: the root, then its children in index order, then grandchildren,
     * returning the first match or null. A null condition gives null. A root that does not match
     * is tested a second time when it leaves the queue, so the predicate should have no side
     * effects.
     */
    public static View BFS(View root, BFSCondition condition) {
      if (condition == null)
        return null;
      if (condition.matches(root))
        return root;

      Queue<View> queue = new LinkedList<>();

      queue.add(root);

      while (!queue.isEmpty()) {
        View current  = queue.remove();
        if (condition.matches(current))
          return current;
        if (current instanceof ViewGroup) {
          ViewGroup parent = ((ViewGroup)current);
          for (int i=0; i<parent.getChildCount(); ++i) {
            View child = parent.getChildAt(i);
            queue.add(child);
          }
        }
      }
      return null;
    }

    /**
     * ObjectAnimator holds its target weakly, so this listener keeps a strong reference for as
     * long as the animator holds the listener, and drops it on end or cancel. The target is read
     * now, so it must be set before this call.
     */
    public static void retainAnimatorTarget(final ObjectAnimator animator) {
      animator.addListener(new Animator.AnimatorListener() {

        // Hold a strong reference to the target until the animation ends or is canceled
        private Object strongRef = animator.getTarget();

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          strongRef = null;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
          strongRef = null;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
      });
    }
    
    /**
     * Decodes at full size with no downsampling. Any failure, including a malformed URL, gives
     * null, and data that cannot be decoded also gives null from decodeStream.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            try (InputStream in = url.openStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The cast requires an https URL. A reported content length under 10, including -1 for an
     * unknown length, gives null without a file. Otherwise the body is copied into a new temp
     * file, which the caller owns and must delete. The connection is disconnected on every path,
     * and IOException propagates.
     */
    public static File getFileFromUrl(URL url) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        try (InputStream is = conn.getInputStream()) {
            int contentLength = conn.getContentLength();
            if (contentLength < 10)
                return null;

            File file = File.createTempFile("tmp_", ".tmp");
            try (FileOutputStream fos = new FileOutputStream(file)) {

                byte[] buffer = new byte[512];
                int len;

                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
            }

            return file;
        } finally {
            conn.disconnect();
        }
    }


    /**
     * Parses HTML into styled text. Each img source is downloaded and decoded synchronously inside
     * the image getter. The parse runs as a Promise, and this method blocks until its result is
     * ready. A failed image logs its stack trace and passes null to the parser.
     */
    public static Spanned htmlToSpanned(final String html) {

        Promise<Spanned> promise = new Promise<Spanned>() {
            @Override
            protected Spanned execute() {
                return Html.fromHtml(html, new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String source) {
                        try {
                            URL url = new URL(source);
                            try (InputStream in = url.openStream()) {
                                Bitmap bitmap = BitmapFactory.decodeStream(in);
                                Drawable drawable = new BitmapDrawable(bitmap);
                                // An ImageSpan draws using the drawable's bounds, so they are set
                                // to the intrinsic size here.
                                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                return drawable;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }, null);
            }
        };
        return promise.waitResult();
    }

    /**
     * The outline is rebuilt from the view's current size whenever it is queried, so clipping and
     * shadow follow later resizes. It is a plain rect with no corner radius.
     */
    public static void applyRectOutlineProvider( View view )
    {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRect(0, 0, view.getWidth(), view.getHeight());
            }
        });

    }


    /**
     * The gradient runs from startColor to 0, which is fully transparent black, along the given
     * orientation.
     */
    public static View createShadowView(Context context, GradientDrawable.Orientation gradientDrawableOrientation, int startColor) {
        int[] mColors = {
          startColor,
          0
        };
        GradientDrawable mGradientDrawable = new GradientDrawable(gradientDrawableOrientation, mColors);
        View view = new View(context);
        view.setBackground(mGradientDrawable);
        return view;
    }

    public static View createShadowView(Context context, GradientDrawable.Orientation gradientDrawableOrientation) {
        // The default start colour is black at alpha 30 of 255, about 12 percent opacity.
        return createShadowView(context, gradientDrawableOrientation, Color.argb(30, 0, 0, 0));
    }

    /**
     * Scale 1.1 with one repeat grows once and shrinks back, 600 ms in all.
     */
    public static void pumpAnimation(View view) {
        pumpAnimation(view, 1.1f, 1);
    }

    /**
     * Scales about the view's centre. Clearing first makes a new pump restart from normal size
     * instead of stacking. With REVERSE, a repeat count of n gives n + 1 passes in alternating
     * directions, so an odd count ends on a shrinking pass back to normal size.
     */
    public static void pumpAnimation(View view, float scale, int repeatCount) {
        view.clearAnimation();
        ScaleAnimation scaleUp = new ScaleAnimation(
            1.0F,
            scale,
            1.0F,
            scale,
            Animation.RELATIVE_TO_SELF,
            0.5F,
            Animation.RELATIVE_TO_SELF,
            0.5F);
        scaleUp.setDuration(300);
        scaleUp.setRepeatCount(repeatCount);
        scaleUp.setRepeatMode(Animation.REVERSE);
        scaleUp.setInterpolator(new LinearInterpolator());
        view.startAnimation(scaleUp);
    }

    public static void bounceAnimationFromBottom(final View v, final float distance, long delay) {
      bounceAnimationFromBottom(v, distance, delay, null);
    }

    /**
     * The view is moved down by distance at once, so it stays offset during the delay. After the
     * delay, translationY animates back to 0 over 800 ms with the bounce interpolator, with the
     * optional listener attached.
     */
    public static void bounceAnimationFromBottom(final View v, final float distance, long delay, final Animator.AnimatorListener l) {
        v.setTranslationY(distance);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator animation = ObjectAnimator.ofFloat(v, "translationY", distance, 0);
                animation.setDuration(800);
                animation.setInterpolator(new DordanorBounceInterpolator());
                if (l != null)
                    animation.addListener(l);
                animation.start();
            }
        }, delay);
    }

    /**
     * Computes 1 − e^(−t/A)·cos(F·t), a damped oscillation that settles at 1. With A 0.1 and F 6:
     * t 0.1 gives about 0.70, t 0.3 gives about 1.011 (a small overshoot), and t 1 gives about
     * 0.99996, so the end value is very close to but not exactly 1.
     */
    public static class DordanorBounceInterpolator implements Interpolator {
        double mAmplitude = 0.1;
        double mFrequency = 6;

        public DordanorBounceInterpolator()
        {

        }

        /**
         * Package-private. The public constructor keeps the field defaults of 0.1 and 6.
         */
        DordanorBounceInterpolator(double amplitude, double frequency) {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        @Override
        public float getInterpolation(float time) {
            return (float)(-1 * Math.pow(Math.E, -time/ mAmplitude) *
                    Math.cos(mFrequency * time) + 1);
        }
    }

    /**
     * Any view in the window will do, because hiding uses its window token. A detached view has no
     * token.
     */
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(final View view) {
      showKeyboard(view, 0);
    }

    /**
     * Runs after the delay on the view's message queue. Focus comes first because the input method
     * is shown for the focused view.
     */
    public static void showKeyboard(final View view, long delay) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.requestFocus();
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, 0);
            }
        }, delay);
    }

    /**
     * Text, Identifier and Icon are required: a missing one throws JSONException, which is printed
     * and gives null. Style and URL are optional and read as empty when absent, so the card is not
     * a warning and has an empty link. The view is built with the application context, and the
     * activity is used only in the click handler.
     */
    public static TopCardView createTopCard(JSONObject jCard, final BaseMainActivity activityContext, final TopCardContainer topCardContainer) {
        if (jCard == null)
            return null;

        try {
            TopCardView topCardView = new TopCardView(Application.get());
            topCardView.setTopCardContainer(topCardContainer);
            topCardView.setText(jCard.getString("Text"));
            topCardView.setKey(jCard.getString("Identifier"));
            topCardView.loadIconFromUrl(jCard.getString("Icon"));
            topCardView.setWarning(jCard.optString("Style").equalsIgnoreCase("WARNING"));
            topCardView.setLink(jCard.optString("URL"));
            topCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click first runs the card's click handling, then asks the container, if
                    // any, to refresh its card.
                    UIUtils.onTopCardClicked((TopCardView) view, activityContext);
                    if (topCardContainer != null)
                        topCardContainer.updateTopCard();
                }
            });

            return topCardView;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Callback the click handler calls so the owner can refresh its top card after one is tapped.
     */
    public interface TopCardContainer {
        public void updateTopCard();
    }

    public static final long TOP_CARD_REFRESH_FREQ = 3000;

    /**
     * The card's key drives every step. The card is deleted through CloudUploader, two events are
     * logged (one carrying the key as a parameter, one with the key in the event name) and
     * flushed, the link is opened as a deep link, and finally the key's notification is marked
     * read.
     */
    public static void onTopCardClicked(TopCardView topCardView, Activity activityContext) {
        CloudUploader.getInstance().deleteTopCard(topCardView.getKey());

        EventLogger.logEvent("TOP_CARD_TAPPED", "CardIdentifier", topCardView.getKey());
        EventLogger.logEvent("TOP_CARD_EVENT_" + topCardView.getKey());
        EventLogger.flush();

        Log.w("TopCard", "Top card clicked with link : " + topCardView.getLink());
        Application.get().startDeepLink(activityContext, topCardView.getLink());
        CloudUploader.getInstance().markNotificationAsRead(false, new String[]{topCardView.getKey()});
    }

    /**
     * Works in screen coordinates, so the touch point must be in screen coordinates as well, for
     * example raw event positions. Edges count as inside on all sides: a view at 100,200 of size
     * 50x20 accepts x 100..150 and y 200..220.
     */
    public static boolean isPointInView(View view, int touchX, int touchY) {

        int[] viewCoordinates = new int[2];
        view.getLocationOnScreen(viewCoordinates);
        int imageX = viewCoordinates[0];                  // x position of touchable area
        int imageY = viewCoordinates[1];                  // y position of touchable area

        int imageRight = imageX + view.getWidth();
        int imageBottom = imageY + view.getHeight();

        if (touchX >= imageX && touchX <= imageRight && touchY >= imageY && touchY <= imageBottom) {
            return true;
        } else {
            return false;
        }
    }

    public static void imageFadeAnimation( final VisibilityAwareImageView imageView, String[] images)
    {
        // Defaults are a 600 ms fade and a 2000 ms gap between fade starts.
        imageFadeAnimation(imageView, images, 600, 2000);
    }

    /**
     * All images are loaded from assets at the start, and the array must not be empty, since the
     * first bitmap is shown unconditionally. With more than one image, the current index lives in
     * the view tag R.id.image. The cycle starts only when the visibility listener sees VISIBLE,
     * and it stops on any other visibility or once the view is detached.
     */
    public static void imageFadeAnimation( final VisibilityAwareImageView imageView,
                                           String[] images, final int transitionDuration, final int transitionGap)
    {
        Context context = imageView.getContext();

        final Bitmap bitmaps[] = new Bitmap[images.length];
        for( int index = 0; index < bitmaps.length; index++)
            bitmaps[index] = AssetsUtils.loadImageFromAssets(context, images[index]);

        imageView.setImageBitmap(bitmaps[0]);
        if( images.length > 1 )
        {
            imageView.setTag(R.id.image, 0);

            final Resources res = context.getResources();
            final Runnable runnable =
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if( !imageView.isAttachedToWindow() )
                            return;

                        // The index wraps modulo the count: with 3 images it goes 0→1, 1→2, 2→0.
                        int currentIndex = (Integer)imageView.getTag(R.id.image);
                        Drawable[] layers = new Drawable[2];
                        layers[0] = new BitmapDrawable(res, bitmaps[currentIndex]);
                        layers[1] = new BitmapDrawable(res, bitmaps[(currentIndex + 1) % bitmaps.length]);

                        TransitionDrawable crossfader = new TransitionDrawable(layers);
                        // With cross-fade off, the current image stays opaque while the next fades
                        // in over it.
                        crossfader.setCrossFadeEnabled(false);
                        imageView.setImageDrawable(crossfader);
                        crossfader.startTransition(transitionDuration);
                        imageView.setTag(R.id.image, (currentIndex + 1) % bitmaps.length);

                        // The next step is posted right after this fade starts, so the gap
                        // includes the fade. With the defaults, each image rests fully shown for
                        // about 1400 ms.
                        imageView.postDelayed(this, transitionGap);
                    }
                };

            imageView.setVisibilityChangedListener(new VisibilityAwareImageView.OnVisibilityChangedListener() {
                @Override
                public void onVisibilityChanged(int newVisibility) {
                    // Pending steps are removed first, so repeated visibility changes never run
                    // two cycles at once.
                    imageView.removeCallbacks(runnable);
                    if( newVisibility == View.VISIBLE)
                        imageView.postDelayed(runnable, transitionGap);
                }
            });
        }
    }

    /**
     * Fades to transparent while scaling to 3x over 500 ms, then runs endAction, which
     * ViewPropertyAnimator runs only if the animation ends rather than being cancelled. The view
     * is left transparent and scaled, so a caller that reuses it must reset alpha and scale.
     */
    public static void zoomFadeAnimation( final View view, final Runnable endAction )
    {
        view.animate()
            .alpha(0)
            .scaleX(3)
            .scaleY(3)
            .setDuration(500)
            .withEndAction(endAction)
            .start();
    }

    public static ViewTooltip.TooltipView animateToolTip( View view, ViewTooltip.Position pos, String message )
    {
        return animateToolTip(view, pos, message, null);
    }

    /**
     * A null view gives null. TOP and BOTTOM tooltips bob 10 px down, while other positions bob 10
     * px left. Each pass lasts 500 ms and reverses, for 11 passes. The tooltip hides itself after
     * 5000 ms and is styled with 13 sp white text, the primary colour, 2 dp corners and no shadow.
     */
    public static ViewTooltip.TooltipView animateToolTip(View view, ViewTooltip.Position pos, String message, final Runnable endRunnable )
    {
        if( view == null )
            return null;

        float x = 0;
        if( pos == ViewTooltip.Position.BOTTOM || pos == ViewTooltip.Position.TOP )
            x = 0;
        else
            x = -10;

        float y = 0;
        // An exact float comparison works because x only ever holds the literals 0 or −10.
        if( x == 0 )
            y = 10;
        else
            y = 0;

        final TranslateAnimation translate = new TranslateAnimation(0,x,0, y);
        translate.setDuration(500);
        translate.setRepeatCount(10);
        translate.setRepeatMode(Animation.REVERSE);
        translate.setInterpolator(new LinearInterpolator());

        ViewTooltip.TooltipAnimation ttAnimation = new ViewTooltip.TooltipAnimation() {

            private ViewTooltip.FadeTooltipAnimation fade = new ViewTooltip.FadeTooltipAnimation();
            @Override
            public void animateEnter(View view, Animator.AnimatorListener animatorListener) {
                fade.animateEnter(view, animatorListener);
                view.startAnimation(translate);
            }

            @Override
            public void animateExit(View view, Animator.AnimatorListener animatorListener) {
                // The exit fade runs only while the tooltip still has a parent. endRunnable runs
                // at once in either case, without waiting for the fade.
                if( view.getParent() != null )
                    fade.animateExit(view, animatorListener);

                if( endRunnable != null )
                    endRunnable.run();
            }
        };

        return ViewTooltip.on(view).autoHide(true, 5000).position(pos).text(message)
            .textSize(TypedValue.COMPLEX_UNIT_SP, 13)
            .textTypeFace(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD).color(StyleGuide.COLOR.PRIMARY)
            .withShadow(false).textColor(Color.WHITE).corner(dpToPxi(2f, Application.get()))
            .animation(ttAnimation).show();
    }

    /**
     * The container must hold a VideoView with id video and a Label with id captions inside a
     * ConstraintLayout. A Timer thread polls the playback position every 100 ms, looks up the
     * caption for that whole second, and posts a UI change only when the caption index changes.
     * The timer starts on attach, or at once if already attached, and is cancelled on detach.
     */
    public static void addSubtitlesToVideo(final ViewGroup videoContainer, final JSONArray subtitleArr )
    {
        final VideoView videoView = videoContainer.findViewById(R.id.video);

        final Timer mTimer = new Timer();

        Label mSubsTxt = (Label) videoContainer.findViewById(R.id.captions);
        mSubsTxt.setOutlineProvider(videoView.getOutlineProvider());
        mSubsTxt.setClipToOutline(true);
        mSubsTxt.setVisibility(View.VISIBLE);
        mSubsTxt.setAlpha(0f);

        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // If the position cannot be read it stays −1, and −1 / 1000 is 0 in integer
                // division, so the lookup then uses second 0.
                int curPos = -1;
                try {
                    curPos = videoView.getCurrentPosition();
                }
                catch (Exception occured) {}


                Integer subtitleIndex = AssetsUtils.getSubtitleForPosition(subtitleArr, curPos / 1000);
                String subtitleText = null;
                // A negative index means no caption, and the text stays null. A Step above 0
                // prefixes the localized text, so step 3 gives "#3 " followed by the text.
                if( subtitleIndex >= 0 ) {
                    JSONObject subtitleObj = subtitleArr.optJSONObject(subtitleIndex);
                    int step = subtitleObj.optInt("Step", -1);
                    subtitleText = StringsLocalizer.localize(subtitleObj.optString("Text", ""),
                                                             subtitleObj.optString("TextArg", ""));
                    if( step > 0 )
                        subtitleText = "#" + step + " " + subtitleText;
                }

                // The index is compared with the one stored in the tag. The tag starts null, so
                // the first tick always posts. The tag is updated on the timer thread before the
                // UI work is posted, which keeps later ticks from posting the same index again.
                if( !subtitleIndex.equals(mSubsTxt.getTag()))
                {
                    mSubsTxt.setTag(subtitleIndex);

                    final String subtitleTextCopy  = subtitleText;

                    videoView.post(new Runnable() {

                        @Override
                        public void run() {
                            ViewPropertyAnimator animator = mSubsTxt.animate();

                            // A visible caption fades out first, so the text and style change
                            // happen while it is hidden. With no text, the caption just fades out.
                            if(mSubsTxt.getAlpha() != 0f)
                                animator.alpha(0f);

                            if( subtitleTextCopy != null ) {

                                animator.withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSubsTxt.setText(subtitleTextCopy);
                                        mSubsTxt.animate().alpha(1f).start();

                                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mSubsTxt.getLayoutParams();
                                        // Caption index 0 is pinned to the top of the video, with
                                        // no background and the H2 style. Every other caption has
                                        // its top constraint unset and uses the gradient
                                        // background with the H5 style.
                                        if( subtitleIndex == 0) {
                                            params.topToTop = R.id.video;
                                            mSubsTxt.setBackground(null);
                                            mSubsTxt.setStyle(StyleGuide.Style.H2);
                                        }
                                        else {
                                            params.topToTop = ConstraintLayout.LayoutParams.UNSET;
                                            mSubsTxt.setBackground(videoContainer.getContext().getDrawable(R.drawable.caption_gradient));
                                            mSubsTxt.setStyle(StyleGuide.Style.H5);
                                        }
                                    }
                                });
                            }

                            animator.start();
                        }
                    });
                }
            }
        };

        videoView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                try {
                    // A cancelled Timer or TimerTask cannot be scheduled again and throws
                    // IllegalStateException. That happens when the view is attached again after a
                    // detach.
                    mTimer.scheduleAtFixedRate(timerTask, 0, 100);
                }
                catch (IllegalStateException e)
                {
                    timerTask.cancel();
                    mTimer.cancel();
                    mTimer.purge();

                    // Recovery drops this listener and the dead timer, then runs the whole setup
                    // again with a fresh Timer and task for the same container and captions.
                    videoView.removeOnAttachStateChangeListener(this);

                    addSubtitlesToVideo(videoContainer, subtitleArr);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                timerTask.cancel();
                mTimer.cancel();
            }
        });

        if( videoView.isAttachedToWindow())
            mTimer.scheduleAtFixedRate(timerTask, 0, 100);
    }

    /**
     * The message depends on isSave, and all texts pass through StringsLocalizer. Fix this opens
     * the permission page. Close has no listener and only dismisses the dialog.
     */
    public static void showPermissionDialog(final Activity activity, boolean isSave) {
        String message = (isSave ? "You didn’t allow the required permission for saving photos" :
                                        "Please grant the app permissions in order to continue");
        new AlertDialog.Builder(activity)
                .setMessage(StringsLocalizer.Localize(message))
                .setPositiveButton(StringsLocalizer.Localize("Fix this"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.goToPermissionPage(activity);
                    }
                })
                .setNegativeButton(StringsLocalizer.Localize("Close"), null)
                .show();
    }

    /**
     * Three spaces are appended and the image span covers the last one, so the image follows the
     * text after two spaces. For "Hi" the string is 5 chars and the span is 4..5. The drawable
     * needs bounds for the span to draw. A null drawable sets plain text.
     */
    public static void addDrawableToText(TextView tv, String text, Drawable drawable){
        if (drawable == null) {
            tv.setText(text);
            return;
        }
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        SpannableString spannableString = new SpannableString(text + "   ");
        spannableString.setSpan(imageSpan, spannableString.length() - 1, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tv.setText(spannableString);
    }

    // Creates a ripple over the gradient button background
    public static Drawable createButtonBackground(Context context) {
        // With a null mask, the ripple is clipped to the gradient content drawable.
        return new RippleDrawable(ColorStateList.valueOf(StyleGuide.COLOR.TOUCH_INDICATOR_DARK),
                                  context.getDrawable(R.drawable.gradient_btn_bg),
                                  null);
    }

    /**
     * Only shape, gradient and colour drawables are recoloured. Any other drawable is left as it
     * is.
     */
    public static void setColorToDrawable(Drawable drawable, int color) {
        if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable)drawable).getPaint().setColor(color);
        } else if (drawable instanceof GradientDrawable) {
            ((GradientDrawable)drawable).setColor(color);
        } else if (drawable instanceof ColorDrawable) {
            ((ColorDrawable)drawable).setColor(color);
        }
    }


    /*
        Shows or hides the status bar
     */
    public static void showHideStatusBar(Window window, boolean show) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            View decorView = window.getDecorView();

            // Showing clears only the fullscreen flag from the current options
            int uiOptions = (show) ? decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_FULLSCREEN;

            // Hiding replaces all existing system UI flags with FULLSCREEN alone.
            decorView.setSystemUiVisibility(uiOptions);
        }
        else
        {
            WindowInsetsController windowInsetsController = window.getInsetsController();
            if( show )
                windowInsetsController.show(WindowInsets.Type.statusBars());
            else
            {
                // Once hidden, the status bar can come back for a moment when the user swipes from
                // the edge.
                windowInsetsController.hide(WindowInsets.Type.statusBars());
                windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    /**
     * When drawOverStatus is true, content extends under the system bars: through the no-limits
     * flag before API 30, or by letting the decor stop fitting system windows from API 30. The
     * content must then handle the insets itself.
     */
    public static void layoutOverSystemBars(Window window, boolean drawOverStatus) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (drawOverStatus)
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            else
                window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        else
        {
            window.setDecorFitsSystemWindows(!drawOverStatus);
        }
    }


    /**
     * Replaces every system UI visibility flag with only the light status bar flag, or with 0.
     * This also clears any fullscreen flag set by showHideStatusBar before API 30.
     */
    public static void setLightStatusBar(Window window, boolean value) {
        View decorView = window.getDecorView();
        int flags = 0;
        if (value) flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(flags);
    }

    public static RippleDrawable createRippleBackground(final Drawable drawable) {
        return createRippleBackground(drawable, null);
    }

    /**
     * With no flag given, the dark touch indicator colour is used.
     */
    public static RippleDrawable createRippleBackground(final Drawable drawable, Drawable mask) {
        return createRippleBackground(drawable, mask, true);
    }

    public static RippleDrawable createRippleBackground(final Drawable drawable, boolean dark) {
        return createRippleBackground(drawable, null, dark);
    }

    /**
     * The ripple colour is the dark or light touch indicator, drawn over the given content
     * drawable and limited by the optional mask.
     */
    public static RippleDrawable createRippleBackground(final Drawable drawable, Drawable mask, boolean dark) {
        return new RippleDrawable(ColorStateList.valueOf(dark ?
                                                             StyleGuide.COLOR.TOUCH_INDICATOR_DARK :
                                                             StyleGuide.COLOR.TOUCH_INDICATOR_LIGHT),
                                  drawable,
                                  mask);
    }

    public static RippleDrawable createRippleColorBackground(final int clr) {
        // A colour of 0 gives a ripple with no content layer and no mask, so it has nothing in
        // this view to clip it. Any other value is wrapped in a ColorDrawable as the content.
        return (clr == 0) ? createRippleBackground(null) : createRippleBackground(new ColorDrawable(clr));
    }

    /**
     * All children are collected before removeAllViews and then added back last to first, so A, B,
     * C becomes C, B, A. Each view keeps its existing layout params when added back.
     */
    public static void reverseChildrenOrder(ViewGroup vg) {
      List<View> views = new LinkedList<>();
      for (int i=0; i<vg.getChildCount(); ++i)
        views.add(vg.getChildAt(i));
      vg.removeAllViews();
      for (int i=views.size()-1; i>=0; --i)
        vg.addView(views.get(i));
    }
}
