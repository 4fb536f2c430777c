package com.dordanor.Utilities;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dordanor.Application;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for assets loading
 */
public class AssetsUtils {
    /**
     * Default delimiter used when a JSON array of lines is joined into one string.
     */
    private static final String STRING_BR = "<br>";

    private AssetsUtils() {
    }

    /**
     * Load json from assets
     *
     * @param context        application context
     * @param jsonAssetsFile the path to the json file in the assets folder
     * @param args           format arguments applied to the json content
     * @return json content as string, or null if it could not be read
     */
    public static String loadJsonFromAssets(Context context, String jsonAssetsFile, Object... args) {
        String jsonAssetsFileAppended = jsonAssetsFile;

        String json;
        try {
            // add json suffix to the file name
            if (!jsonAssetsFile.endsWith(".json")) {
                jsonAssetsFileAppended += ".json";
            }

            InputStream is = context.getAssets().open(jsonAssetsFileAppended);
            // available() is taken as the full asset size and read once. A short read is only
            // logged; the unread tail of the buffer stays zero bytes and ends up in the string.
            int size = is.available();
            byte[] buffer = new byte[size];
            int readBytes = is.read(buffer);
            if (size != readBytes) {
                Log.w("AssetsUtils", "Asset bytes read " + readBytes + " out of " + size);
            }
            is.close();

            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        // Formatting applies only when args are given. With args, any literal '%' in the asset
        // must be written as '%%' or String.format throws.
        return args != null && args.length > 0 ? String.format(json, args) : json;
    }

    /**
     * Load json from assets and set replaces to it
     *
     * @param context        application context
     * @param jsonAssetsFile the path to the json file in the assets folder
     * @param replaces       map of values to replace in the json string
     * @return json object as string
     */
    public static String loadJsonFromAssets(Context context, String jsonAssetsFile, Map<String, String> replaces) {

        String json = AssetsUtils.loadJsonFromAssets(context, jsonAssetsFile);
        if (json == null) {
            return null;
        }

        for (Map.Entry<String, String> entry : replaces.entrySet()) {
            // Keys are regular expressions and values are replacement strings, so '$' and '\' in
            // either have special meaning. Entries are applied in map iteration order, and each
            // one sees the result of the previous.
            json = json.replaceAll(entry.getKey(), entry.getValue());
        }

        return json;
    }

    /**
     * Load image from assets
     *
     * @param context         application context
     * @param imageAssetsPath the image path in the assets folder
     * @return image bitmap or null
     */
    public static Bitmap loadImageFromAssets(Context context, String imageAssetsPath) {
        return loadImageFromAssets(context, imageAssetsPath, null);
    }

    /**
     * Load image from assets and set the BitmapFactory.Options options
     *
     * @param context         application context
     * @param imageAssetsPath the image path in the assets folder
     * @param options         the BitmapFactory.Options options
     * @return image bitmap or null
     */
    public static Bitmap loadImageFromAssets(Context context, String imageAssetsPath, BitmapFactory.Options options) {
        Bitmap imageBitmap = null;
        try {
            // Absolute paths are first decoded as plain files. A failure or null result falls
            // through to the asset lookup below.
            if (new File(imageAssetsPath).isAbsolute()) {
                imageBitmap = BitmapFactory.decodeFile(imageAssetsPath, options);
            }
        } catch (Exception e) {
            // try to read asset
        }

        if (imageBitmap == null) {
            try {
                String originalImageAssetsPath = imageAssetsPath;

                // default to a jpg suffix when none is given
                if (!originalImageAssetsPath.endsWith(".png") && !originalImageAssetsPath.endsWith(".jpg")) {
                    originalImageAssetsPath += ".jpg";
                }

                InputStream istr = context.getResources().getAssets().open(originalImageAssetsPath);
                imageBitmap = BitmapFactory.decodeStream(istr, null, options);
                istr.close();
            } catch (Exception ex) {
                try {
                    ex.printStackTrace();
                } catch (Exception ignored) {
                    return null;
                }
            }
        }

        return imageBitmap;
    }

    public static int getDrawableIdFromName(String drawableName) {
        // replace() removes ".png" wherever it occurs, not only at the end. getIdentifier returns
        // 0 when no drawable has that name.
        String drawableFileNameNoExt = drawableName
                .replace(".png", "");


        int drawableId = Application.get().getResources()
                .getIdentifier(drawableFileNameNoExt, "drawable", Application.get().getPackageName());
        return drawableId;
    }

    public static Drawable getTintedDrawableOrAsset(String drawableOrAssetsPath, int colorFilter) {
        // A ".png" name is looked up as a drawable resource, and colorFilter is not applied in
        // that case.
        boolean isAssetDrawable = drawableOrAssetsPath.endsWith(".png");
        if (isAssetDrawable) // if the string is a file name we just return the drawable resource
        {
            int layoutDrawableId = AssetsUtils.getDrawableIdFromName(drawableOrAssetsPath.replace(".png", ""));
            return ContextCompat.getDrawable(Application.get(), layoutDrawableId);
        } else // otherwise it is an icon key, so we build the icon drawable
        {
            Drawable iconDrawable = IconFactory.getIconDrawable(drawableOrAssetsPath);
            // 0 means "no tint", so a fully transparent black tint cannot be requested.
            if (colorFilter != 0) {
                iconDrawable.setTint(colorFilter);
            }

            int drawable_height = iconDrawable.getIntrinsicHeight();
            int drawable_width = iconDrawable.getIntrinsicWidth();
            // Bounds are set to the intrinsic size so the drawable can be drawn without callers
            // setting bounds first.
            iconDrawable.setBounds(0, 0, drawable_width, drawable_height);
            return iconDrawable;
        }
    }

    public static class JsonKeys {
        public static final String CAPTIONS = "Captions";
        public static final String TITLE = "Title";
        public static final String TEXT = "Text";
        public static final String COLLAPSED = "Collapsed";
        public static final String STYLE = "Style";
        public static final String PADDING = "Padding";
        public static final String IMAGE = "Image";
        public static final String TIPS = "Tips";
        public static final String TIP = "Tip";
        public static final String TEXT_ARG = "TextArg";
        public static final String ICON = "Icon";
        public static final String SCROLL = "Scroll";
        public static final String VIDEO = "Video";

        private JsonKeys() {
        }
    }

    public static String extractStringArrFromJson(JSONObject jsonObject, String fieldName) {
        return extractStringArrFromJson(jsonObject, fieldName, STRING_BR);
    }

    /**
     * Only array entries are passed through StringsLocalizer; a plain string is returned
     * unchanged. A missing key or any other value type is logged and yields "". Example: ["a","b"]
     * with "<br>" gives "a<br>b".
     */
    public static String extractStringArrFromJson(JSONObject jsonObject, String fieldName, final String delimiter) {
        try {
            Object extractedObject = jsonObject.get(fieldName);

            // a plain string is returned as is, an array is joined into a single string
            if (extractedObject instanceof String) {
                return (String) extractedObject;
            } else if (extractedObject instanceof JSONArray) {
                JSONArray extractedArray = (JSONArray) extractedObject;
                StringBuilder linesBuilder = new StringBuilder();
                for (int i = 0; i < extractedArray.length(); i++) {
                    linesBuilder.append(StringsLocalizer.localize(extractedArray.optString(i))).append(delimiter);
                }

                // delete the last delimiter
                if (extractedArray.length() > 0) {
                    linesBuilder.delete(linesBuilder.length() - delimiter.length(), linesBuilder.length());
                }

                return linesBuilder.toString();
            }
        } catch (JSONException ex) {

        }

        Log.w("AssetUtils", "Unable to extract String for key '" + fieldName + "' from json " + jsonObject.toString());
        return "";
    }

    /**
     * get subtitle json object that is relevant for the specific position (in millis)
     *
     * @param subtitlesJsonArr the json array containing all subtitles of the video
     * @param pos              position in millis
     * @return index of the JSONObject matching the pos one
     */
    public static int getSubtitleForPosition(JSONArray subtitlesJsonArr, int pos) {
        if (subtitlesJsonArr == null || pos < 0) {
            return -1;
        }

        for (int i = 0; i < subtitlesJsonArr.length(); ++i) {
            JSONObject subtitleJson = subtitlesJsonArr.optJSONObject(i);
            if (subtitleJson == null) {
                continue;
            }

            int start = subtitleJson.optInt("Start", -1);
            int end = subtitleJson.optInt("End", -1);

            if (start < 0 || end < 0) {
                continue;
            }

            if (start <= pos && end > pos) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Get all images from assets path, calculation is based on _1.jpg,_2.jpg etc.
     * subsequent images (_2 to _9) are collected until the first missing one.
     * the returned image path is relatively to the assets root folder path
     *
     * @param context   application context
     * @param imagePath the master name of the image
     * @return array contains image names in the assets directory.
     * if no image is found we will get at least one in the response - the one sent in the method argument
     */
    public static String[] getAllSubsequentImages(Context context, String imagePath) {

        List<String> imagesPathList = new ArrayList<>();

        // when image name is *_1.jpg we add it the list and check whether _2 ... _9 exists
        imagesPathList.add(imagePath);
        // The given path is always returned first without checking that it exists. At most nine
        // paths come back, and the search stops at the first gap: with _1, _2 and _4 present, only
        // _1 and _2 are returned.
        if (imagePath.endsWith("_1.jpg")) {
            try {
                AssetManager assetManager = context.getResources().getAssets();
                for (int i = 2; i < 10; ++i) {
                    // replace() substitutes every occurrence of "_1.jpg" in the path, not only the
                    // suffix.
                    String currImagePath = imagePath.replace("_1.jpg", String.format(Locale.getDefault(), "_%d.jpg", i));
                    InputStream openStream = assetManager.open(currImagePath);

                    // reaching here means the image exists, otherwise open throws and the search stops
                    imagesPathList.add(currImagePath);

                    openStream.close();
                }
            } catch (IOException ignored) {
            }
        }

        String[] imagesPathArr = new String[imagesPathList.size()];
        imagesPathArr = imagesPathList.toArray(imagesPathArr);
        return imagesPathArr;
    }
}
