/*
 * Builds a scrolling Android screen from a JSON description. The constructor reads an object whose
 * "Scroll" array lists items by "Type", and init turns each item into a view through createItem
 * and stacks the views in a vertical LinearLayout inside a ScrollView. Optional "Title", "Top" and
 * "Bottom" keys add a title bar and nested instances of this same class pinned above and below the
 * scroller, and onLayout then moves the scroller's edges to fit between them or centers it. Tagged
 * controls report taps through one shared click listener that forwards the view's tag string to
 * the caller's OnActionListener, so actions are told apart only by tag. Editable fields are
 * collected in mTextEditors, which drives focus handling, keyboard hiding and the enabling of one
 * gated action button, and refreshContent rebuilds the item list in place while keeping the
 * scroller, its padding and the collapsed state of frames.
 */
package com.dordanor.Views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.transition.ChangeBounds;
import androidx.transition.TransitionManager;

import com.dordanor.Application;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.WebViewController;
import com.dordanor.base.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the JSON constructor exists, so instances are built in code and cannot be inflated from
 * layout XML.
 */
@SuppressLint("ViewConstructor")
public class NataliTaliMemo extends RelativeLayout 
{
    /**
     * Base gap in dp between controls and screen edges; init multiplies it by density, e.g. 15 ×
     * 3.0 = 45 px, and most builders pad or space their views by the resulting mControlsMargin.
     */
    private final static float CONTROLS_MARGIN = 15.0f;
    private final static float SPACE_SCALE = 0.7f;

    /**
     * Chosen in the constructor by whether the JSON has a non-null "CenterVertically" key at all:
     * any value, even "NO", selects ALIGN_TO_CENTER. onLayout reads it to either pin the scroller
     * under the header views or center it in the free space.
     */
    private enum VerticalAlignment
    {
        ALIGN_TO_TOP,
        ALIGN_TO_CENTER
    }

    /**
     * stringToAlignment yields ALIGN_TO_LEFT only for "Left"; every other string, "Right"
     * included, maps to ALIGN_TO_CENTER. In right-to-left languages several builders render
     * ALIGN_TO_LEFT as right-aligned text.
     */
    private enum HorizontalAlignment
    {
        ALIGN_TO_LEFT,
        ALIGN_TO_CENTER
    }

    /**
     * The last deck built by createCardsView; moveToNextCard, setTextOnTextField and
     * getTextFromTextField go through it and do nothing, or fall back, when no deck item was
     * built.
     */
    CardsPagerView mCardsView;

    /**
     * Created once by init and kept across refreshContent, where only its child table is replaced.
     * onLayout adjusts its top and bottom edges directly after the normal layout pass.
     */
    ScrollView mScrollView;
    /**
     * Title bar frame from addTitleBar; onLayout adds its height when pushing the scroller down.
     */
    View mTitleView;
    /**
     * Editor that currently holds focus; cleared on focus loss and by afterKeyboardHide, and the
     * delayed runnable in createEditText checks that it is still null before acting.
     */
    View mFocusedView;

    /**
     * Both are set in init from CONTROLS_MARGIN; mTextMargin is halved when "SmallTextMargins" is
     * YES and is used for text side padding, while mControlsMargin drives control padding and
     * spacing.
     */
    int mControlsMargin;
    int mTextMargin;

    /**
     * Nested instances built from the "Top" and "Bottom" arrays and pinned to this layout's top
     * and bottom edges.
     */
    View mTopView;
    View mBottomView;

    /**
     * Vertical list holding one view per JSON item; it is the ScrollView's only child and is
     * swapped for a fresh one on every init.
     */
    LinearLayout mTableView;
    /**
     * The single action button gated by editor contents; an ActionButton with
     * EnabledOnlyWhenEditorsNotEmpty replaces any earlier one here.
     */
    DordanorButton mButtonToEnableDisable;

    /**
     * Shared listener built in the constructor; it reads the tapped view's tag as the action
     * string, so every control that should report a tap needs a String tag.
     */
    View.OnClickListener mOnClickListener;

    float mScreenDensity;
    /**
     * Primary or light background color of the title bar, exposed through getToolbarColor;
     * meaningful only once mHasToolbar is true.
     */
    int mToolbarColor;
    boolean mHasToolbar;
    /**
     * Set by setHiding; once true, afterKeyboardHide returns at once, and nothing in this class
     * sets it back to false.
     */
    boolean mHiding;
    boolean mAnimInProgress;
    /**
     * Set by addCustomView; onLayout only compensates the scroll offset after moving the
     * scroller's top when this is true.
     */
    boolean mApplyStrangeScrollFix;

    /**
     * Horizontal padding applied to a newly created scroller and reapplied by refreshContent, so a
     * value from setScrollViewHorzPadding survives a content refresh.
     */
    private int mScrollViewHorzPadding = 0;

    /**
     * Created lazily by the first phone field and shared by every later one;
     * getSelectedCountryCode needs it to exist.
     */
    CountryCodePickerController mCountryCodePicker;
    /**
     * Every editable EditText made by createEditText, in creation order; read-only editors are not
     * added. Used for focus toggling, text lookup by tag and enabling the gated button.
     */
    ArrayList<EditText> mTextEditors;
    
    VerticalAlignment mVerticalAlignment;
    boolean mSmallTextMargins;
    boolean mBlockAnim;
    boolean mLoadingAsset;

    /**
     * Per-frame state keyed by the frame's "Tag" string, e.g. {"Collapsed": false}. It lives as
     * long as this view, so collapsed frames keep their state when refreshContent rebuilds them;
     * frames without a tag all share the empty key.
     */
    private final HashMap<String, JSONObject> mFieldState = new HashMap<>();

    /**
     * Parses the JSON and builds the whole screen; any exception after parsing starts is logged
     * and leaves the view partly built rather than thrown to the caller.
     */
    public NataliTaliMemo(Context context, String json, final OnActionListener clickListener) 
    {
        super(context);

        // With empty json, mVerticalAlignment stays null, so neither branch of onLayout runs and
        // the absent scroller is never touched.
        if (TextUtils.isEmpty(json)) {
            Log.d("devlog","bad json: Empty!");
            return;
        }

        try 
        {
            JSONObject obj = new JSONObject(json);

            // Only the key's presence counts; "CenterVertically": "NO" still centers.
            mVerticalAlignment = obj.isNull("CenterVertically") ? VerticalAlignment.ALIGN_TO_TOP : VerticalAlignment.ALIGN_TO_CENTER;
            // Must be read before init, which halves mTextMargin based on it.
            mSmallTextMargins = obj.isNull("SmallTextMargins") ? false : stringToBoolean(obj.getString("SmallTextMargins"));
            
            // Casts the tag to String, so a tagless view passes null to the listener. An
            // OnActionListenerWithData also receives this instance; the plain interface gets only
            // the tag.
            mOnClickListener = new OnClickListener()
            {
                @Override
                public void onClick(View v) 
                {
                    if (clickListener != null) {
                        if (clickListener instanceof OnActionListenerWithData) {
                            ((OnActionListenerWithData) clickListener).doActionWithData(NataliTaliMemo.this, (String) v.getTag());
                        } else {
                            clickListener.onAction((String) v.getTag());
                        }
                    }
                }
            };

            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // init creates mScrollView and mTableView; everything below relies on both, and
            // afterKeyboardHide dereferences mTableView.
            init(mVerticalAlignment, obj.getJSONArray("Scroll"), mOnClickListener, obj.optString("Background", null));
            mBlockAnim = true;
            // Runs once so the editors built by init start unfocusable and the gated action button
            // is evaluated against their initial text.
            afterKeyboardHide();

            if (!obj.isNull("Title")) 
            {
                JSONObject title = obj.getJSONObject("Title");
                HorizontalAlignment align;

                // ShowClose and PrimaryColor default to YES when absent and ShowSave to NO;
                // present values count as true only when they equal YES.
                boolean showClose = title.isNull("ShowClose") ? true : stringToBoolean(title.getString("ShowClose"));
                boolean usePrimaryColor = title.isNull("PrimaryColor") ? true : stringToBoolean(title.getString("PrimaryColor"));
                boolean showSave = title.isNull("ShowSave") ? false : stringToBoolean(title.getString("ShowSave"));

                align = title.isNull("Align") ? HorizontalAlignment.ALIGN_TO_CENTER : stringToAlignment(title.getString("Align"));

                // addTitleBar replaces the scroller's layout params, so it must run before the Top
                // block below adds its BELOW rule to them.
                addTitleBar(title.getString("Text"), usePrimaryColor, showClose, showSave, align == HorizontalAlignment.ALIGN_TO_LEFT, 
                            mOnClickListener);
            }

            if (!obj.isNull("Bottom")) 
            {
                // Wraps the "Bottom" array as {"Scroll": [...]} so a nested instance can parse it;
                // the wrapper has no Title, Top or Bottom keys, so nesting stops at one level and
                // the nested view aligns to top.
                JSONObject objBottom = new JSONObject();

                objBottom.put("Scroll", obj.getJSONArray("Bottom"));

                // Passes the same listener, so taps in the bottom strip reach the caller exactly
                // like taps in the scroller.
                NataliTaliMemo natali = new NataliTaliMemo(context, objBottom.toString(), clickListener);
                natali.setId(View.generateViewId());
                RelativeLayout.LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                if (!obj.isNull("BottomBg"))
                    natali.setBackgroundColor(stringToColor(obj.getString("BottomBg")));

                layout.addRule(ALIGN_PARENT_BOTTOM);
                natali.setLayoutParams(layout);
                this.addView(natali);
                mBottomView = natali;
            }

            if (!obj.isNull("Top")) {
                JSONObject objTop = new JSONObject();
                objTop.put("Scroll", obj.getJSONArray("Top"));

                NataliTaliMemo natali = new NataliTaliMemo(context, objTop.toString(), clickListener);
                natali.setId(View.generateViewId());
                RelativeLayout.LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);

                if (!obj.isNull("TopBg"))
                    natali.setBackgroundColor(stringToColor(obj.getString("TopBg")));

                // Pinned to the top edge; the scroller is placed BELOW it further down.
                layout.addRule(ALIGN_PARENT_TOP);
                natali.setLayoutParams(layout);
                this.addView(natali);
                mTopView = natali;

                natali.setId(View.generateViewId());
            }

            // Adds the rule to whatever params the scroller holds now, which are addTitleBar's
            // when a title exists.
            if (mTopView != null) 
            {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
                lp.addRule(BELOW, mTopView.getId());
            }
        } 
        catch (Exception e) 
        {
            Log.d("devlog","bad json: \n" + e.toString() + ":" + json);
            e.printStackTrace();
        }
    }

    /**
     * Runs the normal RelativeLayout pass first and then overrides the scroller's top and bottom
     * edges directly, so these offsets hold until the next layout pass and never reach its layout
     * params.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) 
    {
        super.onLayout(changed, l, t, r, b);

        if (mVerticalAlignment == VerticalAlignment.ALIGN_TO_TOP)
        {
            // Sum of the header heights, e.g. a 168 px title with no Top strip gives 168.
            int newScrollViewTop = 0;

            if (mTopView != null)
                newScrollViewTop += mTopView.getHeight();

            if (mTitleView != null)
                newScrollViewTop += mTitleView.getHeight();

            // Never moves the scroller above where RelativeLayout already put it, such as under
            // the Top strip through the BELOW rule.
            if (newScrollViewTop < mScrollView.getTop())
                newScrollViewTop = mScrollView.getTop();

            // Captured before setTop because moving the top edge shifts the visible content.
            int currLocY = mScrollView.getScrollY();
            int currScrollViewTop = mScrollView.getTop();
            mScrollView.setTop(newScrollViewTop);

            // Only after addCustomView, and only when the list was scrolled and its top really
            // moved, the scroll position is pushed down by the new top, e.g. scrollY 300 with a
            // new top of 168 becomes 468.
            if (currLocY != 0 && currScrollViewTop != newScrollViewTop && mApplyStrangeScrollFix) {
                mScrollView.scrollTo(0,currLocY + newScrollViewTop);
            }

            // Ends the scroller where the Bottom strip begins so its last items are not covered by
            // the strip.
            if (mBottomView != null)
                mScrollView.setBottom(mBottomView.getTop());

            mScrollView.setClipToPadding(false);
        }

        if (mVerticalAlignment == VerticalAlignment.ALIGN_TO_CENTER)
        {
            // Space left for the scroller: full height minus padding and both strips, e.g. 1920 −
            // 200 bottom − 100 top = 1620 px.
            int newHeight = b - t;

            newHeight -= (getPaddingTop() + getPaddingBottom());

            if (mBottomView != null)
                newHeight -= mBottomView.getHeight();

            int topOffset = 0;

            if (mTopView != null)
            {
                newHeight -= mTopView.getHeight();
                topOffset = mTopView.getHeight();
            }

            int newHeightScroll = mScrollView.getHeight();
            // Centers the scroller in that space below the Top strip; with a 1000 px scroller,
            // (1620 − 1000) / 2 + 100 = 410.
            int newTop = (newHeight - newHeightScroll) / 2 + topOffset;

            // A scroller taller than the space gives a negative value and is left where the normal
            // pass placed it.
            if (newTop > 0)
            {
                mScrollView.setTop(newTop);	
                mScrollView.setBottom(mScrollView.getTop() + newHeightScroll);	
            }
        }
    }

    /**
     * Rebuilds the items from a new {"Scroll": [...], "Background": ...} object while keeping the
     * scroller, title bar and strips. Any parse or build failure is only logged.
     */
    public void refreshContent(String json)
    {
        try
        {
            JSONObject jsonObj = new JSONObject(json);

            // Vertical padding is read back here and set again with mScrollViewHorzPadding for the
            // sides once the table has been rebuilt.
            int scrollY = mScrollView.getPaddingTop();
            int scrollB = mScrollView.getPaddingBottom();

            // Reuses the alignment chosen at construction; Title, Top and Bottom keys in the new
            // JSON are not read.
            init(mVerticalAlignment, jsonObj.getJSONArray("Scroll"), mOnClickListener, jsonObj.optString("Background", null));

            mScrollView.setPadding(mScrollViewHorzPadding, scrollY, mScrollViewHorzPadding, scrollB);

            this.forceLayout();
        }
        catch(Exception e)
        {
            Log.d("devlog",e.toString());
        }
    }

    private int stringToColor(String str)
    {
        return StyleGuide.stringToColor(str);
    }

    /**
     * The color string "none", in any case, returns the icon untinted; any other value goes
     * through stringToColor and is applied as tint.
     */
    private Drawable iconWithColor(String icon, String color) 
    {
        if (color.equalsIgnoreCase("none"))
            return IconFactory.getIconDrawable(icon);

        return IconFactory.getIconDrawable(icon, stringToColor(color));
    }
    
    /**
     * Only "Left", compared case-insensitively, gives left alignment; anything else centers.
     */
    private HorizontalAlignment stringToAlignment(String str)
    {
        if (str.equalsIgnoreCase("Left")) {
            return HorizontalAlignment.ALIGN_TO_LEFT;
        }
        
        return HorizontalAlignment.ALIGN_TO_CENTER;
    }

    /**
     * Only "YES" in any case gives true, so "yes" and "Yes" match while "true", "1" and "" all
     * give false.
     */
    private boolean stringToBoolean(String str)
    {
        if (str.equalsIgnoreCase("YES"))
            return true;
        else
            return false;
    }

    /**
     * Maps one JSON item to a view by its "Type", compared case-insensitively, reading the options
     * each type supports. Required keys are fetched with getString or getJSONArray, which throw
     * when missing, and the exception goes to the caller; an unknown type returns null, which
     * callers skip. bgColor is the surrounding container's color, passed on so labelled separators
     * mask their line with it.
     */
    private View createItem(JSONObject currObj, int bgColor, View.OnClickListener clickListener) throws Exception
    {
        View newView = null;
        String type = currObj.getString("Type");

        if (type.equalsIgnoreCase("EmailField")) {
            String icon = currObj.optString("Icon", null);
            // Absent or null Text becomes an empty string; most optional flags below follow the
            // same isNull-with-default pattern.
            String text = currObj.isNull("Text") ? "" : currObj.getString("Text");
            HorizontalAlignment align = currObj.isNull("Align") ? HorizontalAlignment.ALIGN_TO_LEFT : stringToAlignment(currObj.getString("Align"));
            String leftIcon = currObj.optString("LeftIcon", null);

            // Placeholder and Tag are required; Icon and LeftIcon may be absent.
            newView = createEmailField(currObj.getString("Placeholder"), text, icon, leftIcon, currObj.getString("Tag"), align, clickListener);
        } else if (type.equalsIgnoreCase("frame")) {
            newView = createFrame(currObj, clickListener);
        } else if (type.equalsIgnoreCase("OTPField")) {
            // Unlike the other fields, OTPField requires Icon, because createOTPField always
            // builds the icon view.
            String icon = currObj.getString("Icon");
            String text = currObj.isNull("Text") ? "" : currObj.getString("Text");
            newView = createOTPField(currObj.getString("Placeholder"), text, icon, currObj.getString("Tag"), clickListener);
        } else if (type.equalsIgnoreCase("PhoneField")) {
            String icon = currObj.optString("Icon", null);
            String text = currObj.isNull("Text") ? "" : currObj.getString("Text");
            newView = createPhoneNumberField(currObj.getString("Placeholder"), text, icon, currObj.getString("Tag"), clickListener);
        } else if (type.equalsIgnoreCase("TextField")) {
            String text = currObj.isNull("Text") ? "" : currObj.getString("Text");
            boolean editable = currObj.isNull("Editable") ? true : stringToBoolean(currObj.getString("Editable"));
            HorizontalAlignment align = currObj.isNull("Align") ? HorizontalAlignment.ALIGN_TO_LEFT : stringToAlignment(currObj.getString("Align"));
            String imeOption = currObj.optString("ImeOption", null);

            newView = createTextField(currObj.getString("Placeholder"), text, currObj.getString("Tag"), editable, align, imeOption);
        } else if (type.equalsIgnoreCase("Text")) {
            String text = currObj.getString("Text");
            String style = currObj.isNull("Style") ? "" : currObj.getString("Style");
            int bgColorOfCell = currObj.isNull("Color") ? 0 : stringToColor(currObj.getString("Color"));
            String link = currObj.isNull("Link") ? null : currObj.getString("Link");
            // TextColor is read only when no Color is given, so when both are set, Color is used
            // and TextColor ignored.
            int colorOfText = bgColorOfCell == 0 ? (currObj.isNull("TextColor") ? 0 : stringToColor(currObj.getString("TextColor"))) : 0;
            HorizontalAlignment align = currObj.isNull("Align") ? HorizontalAlignment.ALIGN_TO_CENTER : stringToAlignment(currObj.getString("Align"));
            String tag = currObj.isNull("Tag") ? "" : currObj.getString("Tag");
            // A non-empty Tag makes the text tappable through the shared listener; a Link replaces
            // that listener with openLink.
            boolean clickable = (tag.length() > 0);

            // Empty Text produces no view, and init skips the item.
            if (text != null && text.length() != 0) {

                int iconColor = currObj.isNull("IconColor") ? 0 : stringToColor(currObj.getString("IconColor"));
                String iconName = currObj.optString("Icon", null);

                View.OnClickListener listenerToUse = clickable ? clickListener : null;

                if (link != null) {
                    // External YES forces the system browser; otherwise links outside the two
                    // listed host prefixes also open externally, and the rest open in
                    // WebViewController.
                    boolean isExternal = currObj.optBoolean("External", false) ||
                            !(link.startsWith("https://www.app-vendor.example") || link.startsWith("https://app-vendor.example"));
                    final String url = link;
                    listenerToUse = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            openLink(isExternal, url);
                        }
                    };
                }

                // The int slot receives the text color, falling back to Color when no TextColor
                // was given.
                newView = createClickableText(text, style, colorOfText == 0 ? bgColorOfCell : colorOfText, align, tag, listenerToUse, iconName, iconColor,
                        currObj.isNull("Padding") ? false : stringToBoolean(currObj.getString("Padding")));
            }
        } else if (type.equalsIgnoreCase("Seperator") || type.equalsIgnoreCase("Separator")) {
            String text = currObj.isNull("Text") ? null : currObj.getString("Text");
            // Padding defaults to YES here, giving a 20 dp tall row; "Margins" and
            // "ExtraSideMargins" both turn on side insets.
            boolean usePadding = currObj.isNull("Padding") ? true : stringToBoolean(currObj.getString("Padding"));
            boolean extraSides = currObj.isNull("Margins") ? false : stringToBoolean(currObj.getString("Margins"));

            if (!extraSides) {
                extraSides = currObj.isNull("ExtraSideMargins") ? false : stringToBoolean(currObj.getString("ExtraSideMargins"));
            }

            boolean small = currObj.isNull("Small") ? false : stringToBoolean(currObj.getString("Small"));
            boolean dashed = currObj.isNull("Dashed") ? false : stringToBoolean(currObj.getString("Dashed"));

            newView = createLineSeperator(text, usePadding, extraSides, small,
                                          currObj.isNull("Color") ? StyleGuide.COLOR.SEPARATOR : stringToColor(currObj.getString("Color")),
                                          bgColor, dashed);

        } else if (type.equalsIgnoreCase("HugeSpace")) {
            // Space heights in dp are base values scaled by 1.4 and rounded: 21 → 29, 16 → 22, 9 →
            // 13, 5 → 7; createSpace then multiplies by density.
            newView = createSpace(Math.round(21.0f * 1.4f));
        } else if (type.equalsIgnoreCase("BigSpace")) {
            newView = createSpace(Math.round(16.0f * 1.4f));
        } else if (type.equalsIgnoreCase("MidSpace")) {
            newView = createSpace(Math.round(9.0f * 1.4f));
        } else if (type.equalsIgnoreCase("SmallSpace")) {
            newView = createSpace(Math.round(5.0f * 1.4f));
        } else if (type.equalsIgnoreCase("Image")) {
            String image = currObj.getString("Image");
            String icon = currObj.optString("Icon", null);
            // optString with "" keeps stringToBoolean from receiving null, so missing flags read
            // as NO; MaxHeight 0 means no height cap.
            boolean withBorder = stringToBoolean(currObj.optString("WithBorder", ""));
            float maxHeight = (float) currObj.optDouble("MaxHeight", 0.0);
            boolean keepRatio = stringToBoolean(currObj.optString("KeepRatio", ""));
            String tag = currObj.isNull("Tag") ? "" : currObj.getString("Tag");

            newView = createImage(currObj, image, withBorder, icon, maxHeight, keepRatio, tag);
        } else if (type.equalsIgnoreCase("Video")) {
            newView = createVideo(currObj);
        } else if (type.equalsIgnoreCase("Icon")) {
            newView = createIcon(currObj);
        } else if (type.equalsIgnoreCase("Table")) {
            ArrayList<String> list = new ArrayList<String>();

            JSONArray texts = currObj.getJSONArray("Texts");
            for (int i = 0; i < texts.length(); i++) {
                list.add(texts.getString(i));
            }

            HorizontalAlignment align = currObj.isNull("Align")? HorizontalAlignment.ALIGN_TO_LEFT : stringToAlignment(currObj.getString("Align"));

            boolean extraSideMargins = currObj.isNull("ExtraSideMargins") ? false : stringToBoolean(currObj.getString("ExtraSideMargins"));

            newView = createTable(list, align, extraSideMargins);
        } else if (type.equalsIgnoreCase("ButtonsTable")) {
            newView = createButtonsTable(currObj, clickListener);
        } else if (type.equalsIgnoreCase("Bullet")) {
            String icon = currObj.isNull("Icon") ? null : currObj.getString("Icon");
            // Unparsable colors fall back to 0, which createBullet turns into the primary color.
            int color = currObj.isNull("Color") ? 0 : StyleGuide.stringToColor(currObj.getString("Color"), 0);
            String tag = currObj.optString("Tag", null);

            newView = createBullet(icon, currObj.getString("Text"), color, tag, clickListener);

        } else if (type.equalsIgnoreCase("ActionButton")) {
            // Color defaults to PRIMARY, text and icon colors to WHITE, and a missing Disabled key
            // keeps the button enabled.
            boolean enableOnlyWhenEditorsNotEmpty = currObj.isNull("EnabledOnlyWhenEditorsNotEmpty") ? false : stringToBoolean(currObj.getString("EnabledOnlyWhenEditorsNotEmpty"));
            boolean fullWidth = currObj.isNull("FullWidth") ? false : stringToBoolean(currObj.getString("FullWidth"));
            int bgColorOfCell = currObj.isNull("Color") ? StyleGuide.COLOR.PRIMARY : stringToColor(currObj.getString("Color"));

            String icon = currObj.isNull("Icon") ? null : currObj.getString("Icon");
            String iconColor = currObj.optString("IconColor", "WHITE");
            String textColor = currObj.optString("TextColor", "WHITE");
            boolean enable = !stringToBoolean(currObj.optString("Disabled", "NO"));

            newView = createActionBtn(currObj.getString("Text"), textColor, currObj.getString("Tag"), enableOnlyWhenEditorsNotEmpty, fullWidth, bgColorOfCell, icon, iconColor, clickListener, enable);
        } else if (type.equalsIgnoreCase("GoogleButton")) {
            newView = createGoogleBtn(currObj.getString("Text"), currObj.getString("Tag"), clickListener);
        } else if (type.equalsIgnoreCase("StaticTextField")) {
            String icon = currObj.isNull("Icon") ? null : currObj.getString("Icon");
            String tag = currObj.isNull("Tag") ? "" : currObj.getString("Tag");
            // An empty TagForClear hides the clear icon while keeping its space.
            String tagForClear = currObj.isNull("TagForClear") ? "" : currObj.getString("TagForClear");
            String placeholder = currObj.isNull("Placeholder") ? null : currObj.getString("Placeholder");
            String text = currObj.isNull("Text") ? null : currObj.getString("Text");

            newView = createStaticTextField(icon, placeholder, text, tag, tagForClear, clickListener);
        } else if (type.equalsIgnoreCase("Button")) {
            String icon = currObj.isNull("Icon") ? null : currObj.getString("Icon");
            String webImage = currObj.isNull("WebImage") ? null : currObj.getString("WebImage");
            boolean inverseColors = currObj.isNull("InverseColors") ? false : stringToBoolean(currObj.getString("InverseColors"));
            String action = currObj.isNull("Action") ? null : currObj.getString("Action");
            String link = currObj.isNull("Link") ? null : currObj.getString("Link");
            int iconColor = currObj.isNull("IconColor") ? 0 : stringToColor(currObj.getString("IconColor"));
            int colorOfText = currObj.isNull("Color") ? 0 : stringToColor(currObj.getString("Color"));
            // TextColor overrides Color whenever the key is present.
            colorOfText = currObj.optString("TextColor",null) != null ? stringToColor(currObj.getString("TextColor")) : colorOfText;
            String tag = currObj.isNull("Tag") ? "" : currObj.getString("Tag");
            HorizontalAlignment align = currObj.isNull("Align") ? HorizontalAlignment.ALIGN_TO_LEFT : stringToAlignment(currObj.getString("Align"));
            boolean extraHigh = currObj.isNull("ExtraHigh") ? false : stringToBoolean(currObj.getString("ExtraHigh"));
            boolean extraSides = currObj.isNull("ExtraSideMargins") ? false : stringToBoolean(currObj.getString("ExtraSideMargins"));
            boolean iconOnRight = currObj.isNull("IconOnRight") ? false : stringToBoolean(currObj.getString("IconOnRight"));
            boolean iconOnTop = currObj.isNull("IconOnTop") ? false : stringToBoolean(currObj.getString("IconOnTop"));
            boolean arrow = currObj.isNull("Arrow") ? false : stringToBoolean(currObj.getString("Arrow"));
            String style = currObj.isNull("Style") ? "" : currObj.getString("Style");
            String badgeIcon = currObj.isNull("Badge") ? null : currObj.getString("Badge");	
            // InverseColors with no ExtraHigh key turns extra height on; an explicit ExtraHigh NO
            // still wins.
            extraHigh = inverseColors && currObj.isNull("ExtraHigh") ? true : extraHigh;
            String iconBgColor = currObj.isNull("IconBgColor") ? null : currObj.getString("IconBgColor");

            //choose between 4 different button kinds: two components button, link button, card button, general button

            if (action != null) {
                // Action takes precedence over Link and IconBgColor; ExtraHigh is passed here as
                // the switch between tall and thin padding.
                newView = createTwoComponentsButton(icon,currObj.getString("Text"),colorOfText, tag, style, action, extraHigh, extraSides, clickListener);
            } else if (link != null) {
                // Same host-prefix rule as the Text item decides between external browser and
                // in-app view.
                boolean isExternal = currObj.optBoolean("External", false) ||
                        !(link.startsWith("https://www.app-vendor.example") || link.startsWith("https://app-vendor.example"));
                newView = createLinkButton(icon, currObj.getString("Text"), colorOfText, iconColor, align, style, link , extraHigh, isExternal);
            } else if (iconBgColor != null) {
                // IconBgColor goes to Color.parseColor, which throws on a string it cannot read,
                // e.g. it accepts "#RRGGBB"; Icon here is an asset file path.
                newView = createCardBtn(currObj.getString("Text"), tag, clickListener, colorOfText, icon, iconBgColor);
            } else {
                newView = createGeneralButton(icon, webImage, currObj.getString("Text"), align, tag, iconColor, colorOfText, style,
                        inverseColors, extraHigh, extraSides, iconOnRight, iconOnTop, badgeIcon, arrow, clickListener);	
            }

        } else if (type.equalsIgnoreCase(ViewTypes.CARDS_PAGER)) {

            JSONArray cardsArr = currObj.getJSONArray("Cards");
            newView = createCardsView(cardsArr);

        } else if (type.equalsIgnoreCase(ViewTypes.PIN_FIELD)) {
          
            // PIN fields get double side padding and need a Tag; they are not added to
            // mTextEditors.
            PinCodeView pinView = new PinCodeView(getContext());
            pinView.setPadding(mControlsMargin * 2, 0, mControlsMargin * 2, 0);
            pinView.setTag(currObj.getString("Tag"));
            newView = pinView;
        }

        return newView;
    }

    /**
     * Builds the scroller on first use and a fresh item table on every call. The try wraps the
     * whole loop, so the first item that throws stops all later items from being added while
     * earlier ones stay. A null background color uses the light style color.
     */
    private void init(VerticalAlignment alignment, JSONArray scroll, View.OnClickListener clickListener, String backgroundColor)
    {
        // Density must be set before any builder runs, since every dp size below multiplies by it.
        mScreenDensity = getContext().getResources().getDisplayMetrics().density;
        WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Cast truncates, e.g. 15 dp at density 2.625 gives 39 px rather than 39.375.
        mTextMargin = mControlsMargin = (int) (CONTROLS_MARGIN * mScreenDensity);

        if (mSmallTextMargins)
            mTextMargin /= 2;

        setBackgroundColor(backgroundColor != null ? stringToColor(backgroundColor) : StyleGuide.COLOR.BACKGROUND_LIGHT);

        ViewGroup parent = null;

        // Centered layouts put a new scroller inside an extra full-size RelativeLayout with
        // centered gravity.
        if (alignment == VerticalAlignment.ALIGN_TO_CENTER) {
            RelativeLayout layoutCenter = new RelativeLayout(getContext());
            layoutCenter.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
            layoutCenter.setGravity(Gravity.CENTER);
            addView(layoutCenter);

            parent = layoutCenter;
        } else {
            parent = this;
        }

        // Created once; later calls keep the same scroller so its listeners, padding and scroll
        // position carry over.
        if (mScrollView == null) {
            ScrollView newScrollView = new ScrollView(getContext());
            RelativeLayout.LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Vertical padding starts at 0; refreshContent keeps whatever value it has later.
            newScrollView.setPadding(mScrollViewHorzPadding,0,mScrollViewHorzPadding,0);
            
            mScrollView = newScrollView;
            mScrollView.setLayoutParams(layout);
            parent.addView(mScrollView);

            mScrollView.setForegroundGravity(Gravity.CENTER);
        }

        // A ScrollView accepts only one child, so the old table must be removed before the new one
        // is added.
        if (mTableView != null) {
            mScrollView.removeView(mTableView);
        }

        LinearLayout tableView = new LinearLayout(getContext());
        tableView.setOrientation(LinearLayout.VERTICAL);
        tableView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        mScrollView.addView(tableView);
        mScrollView.setScrollContainer(true);

        // Clipping is turned off on the table, the scroller and this layout so shadows from
        // elevated children are drawn past their parents' edges.
        tableView.setClipChildren(false);
        tableView.setClipToPadding(false);
        tableView.setClipToOutline(false);
        mScrollView.setClipChildren(false);
        mScrollView.setClipToPadding(false);
        mScrollView.setClipToOutline(false);
        setClipChildren(false);
        setClipToPadding(false);
        setClipToOutline(false);

        mTableView = tableView;

        try 
        {
            for (int i = 0; i < scroll.length(); i++) 
            {
                JSONObject currObj = scroll.getJSONObject(i);

                // Top-level items get the light background color as their container color.
                View newView = createItem(currObj, StyleGuide.COLOR.BACKGROUND_LIGHT, clickListener);
                if (newView != null) {
                    mTableView.addView(newView);
                }
            }
        } 
        catch (Exception e) 
        {
            Log.d("devlog", "invalid json:" + e.toString());
            Log.d("devlog", scroll.toString());
            e.printStackTrace();
        }
    }

    /**
     * Requires a PhoneField to have been built; otherwise mCountryCodePicker is null.
     */
    public String getSelectedCountryCode()
    {
        return mCountryCodePicker.getSelectedCode();
    }

    /**
     * Makes the editors unfocusable before the deck advances; without a deck nothing happens.
     */
    public void moveToNextCard() {
        if (mCardsView != null) {
            clearFocus();
            mCardsView.nextCard();
        }
    }

    /**
     * Only reaches editors inside the deck; with no deck the call does nothing.
     */
    public void setTextOnTextField(String tag, String text)
    {
        if (mCardsView != null) {
            mCardsView.setEditorText(tag, text);
        }
    }
    
    /**
     * Looks in the deck first, then in mTextEditors comparing tags case-insensitively, where a
     * later editor with the same tag wins, and finally any view carrying that tag. Returns null
     * when nothing matches.
     */
    public String getTextFromTextField(String tag) {
        if (mCardsView != null) {
            String res = mCardsView.getEditorText(tag);
            if (res != null) {
                return res;
            }
        }
        if (mTextEditors == null) {
            return null;
        }
        
        TextView foundEditText = null;
        for (int _i = 0; _i < mTextEditors.size(); ++_i) {
            if (((String)mTextEditors.get(_i).getTag()).equalsIgnoreCase(tag)) {
                foundEditText = mTextEditors.get(_i);
            }
        }
        if (foundEditText == null) {
            // findViewWithTag compares with equals, so this fallback is case-sensitive, and it
            // also reaches read-only editors that were never registered.
            foundEditText = findViewWithTag(tag);
        }
        if (foundEditText != null) {
            return foundEditText.getText().toString();
        }
        return null;
    }

    /**
     * Builds a TextView; textAlignment carries the color chosen by createItem and goes to
     * StyleGuide.formatString as its color argument. A non-null listener adds 8 dp vertical
     * padding, the tag and a ripple background, and addMargins doubles the side padding.
     */
    View createClickableText(String text, String textStyle, int textAlignment, HorizontalAlignment align, String tag, View.OnClickListener listenerToUse, String iconName, int iconColor, boolean addMargins)
    {
        text = StringsLocalizer.Localize(text);
        View view = null;
        int textPadding = listenerToUse != null ? (int) (8 * mScreenDensity) : 0;
        int padding = addMargins ? mTextMargin * 2 : mTextMargin;
        
        TextView txt = new TextView(getContext());
        txt.setGravity((align == HorizontalAlignment.ALIGN_TO_CENTER) ? Gravity.CENTER : Gravity.LEFT);
        txt.setText(StyleGuide.formatString(getContext(), text, textStyle, textAlignment));
        view = txt;
        view.setPadding(padding, textPadding, padding, textPadding);
        // Left alignment becomes right alignment in right-to-left languages.
        if (align == HorizontalAlignment.ALIGN_TO_LEFT && StyleGuide.isRTLLanguage()) {
            txt.setGravity(Gravity.RIGHT);
        }
        if (iconName != null) {
            Drawable icon = getTintedDrawable(iconName, iconColor);
            // The first three placeholder characters are replaced by the icon span; the two
            // trailing spaces separate it from the text.
            SpannableString span = new SpannableString("abc  ");
            span.setSpan(new CenteredImageSpan(icon), 0, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            txt.setText(TextUtils.concat(span, StyleGuide.formatString(getContext(), text, textStyle, textAlignment)));
        }
        
        if (listenerToUse != null) {
            view.setTag(tag);
            view.setClickable(true);
            view.setOnClickListener(listenerToUse);
            view.setBackground(UIUtils.createRippleBackground(null, new ColorDrawable(StyleGuide.COLOR.BACKGROUND_LIGHT), true));
        }
        
        return view;
    }
    
    /**
     * size is in dp, e.g. 22 at density 3 gives a 66 px tall empty view that never draws.
     */
    View createSpace(int size)
    {
        View view = new View(getContext());
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (size * mScreenDensity)));
        view.setWillNotDraw (true);
        return view;
    }

    /**
     * Shows one icon from one of three sources: an http URL loaded off the calling thread and
     * clipped to a circle, a .png drawable resource, or an IconFactory name tinted with Color. Row
     * height is the icon's minimum height plus twice the vertical padding, or derived from
     * IconRefSize when CircleColor is set. Any exception returns null.
     */
    View createIcon(JSONObject currObj) throws Exception 
    {
        final ImageView img = new ImageView(getContext());
        final int margin = (int) (mScreenDensity * 10);

        int iconColorString = currObj.isNull("Color") ? StyleGuide.COLOR.PRIMARY : stringToColor(currObj.getString("Color"));
        int bgColorString = currObj.isNull("BgColor") ? 0 : stringToColor(currObj.getString("BgColor"));
        boolean useBigMargins = stringToBoolean(currObj.optString("BigMargins",""));
        final String finalImageName = currObj.optString("Icon", "");
        img.setBackgroundColor(bgColorString);
        int circleColor = currObj.isNull("CircleColor") ? 0 : stringToColor(currObj.getString("CircleColor"));
        int circleSize = currObj.optInt("IconRefSize",0);
        // A circle gets 10% extra room, e.g. IconRefSize 40 becomes 44 dp.
        circleSize = circleColor != 0 ? (int) (circleSize*1.1) : circleSize; //add some padding to the circle

        int sidePadding = useBigMargins ? margin * 3 : margin;
        final int iconRefSize = circleSize;

        try {
            if (finalImageName.toLowerCase().startsWith("http")) {
                // Created on the calling thread, so the posted image update runs on that thread's
                // looper.
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Log.d("devlog", "start load");
                            InputStream in = new URL(finalImageName).openStream();
                            Bitmap bmp;
                            try {
                                bmp = BitmapFactory.decodeStream(in);
                            } finally {
                                in.close();
                            }
                            // Scaled to an IconRefSize dp square, e.g. 40 × 3.0 = 120 px, then
                            // clipped round by getclip.
                            final int newSize = (int)(iconRefSize * NataliTaliMemo.this.mScreenDensity);
                            final Bitmap webBmpClipped = NataliTaliMemo.getclip(Bitmap.createScaledBitmap(bmp, newSize, newSize, true));
                            handler.post(new Runnable() {
                                public void run() {
                                    img.setImageBitmap(webBmpClipped);
                                    Log.d("devlog", "end load");
                                }
                            });

                        } catch (Exception e) {
                            Log.e("Error", e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else  if (finalImageName.endsWith(".png")) {
                // Resource names are the file name without the .png suffix.
                int icon = AssetsUtils.getDrawableIdFromName(finalImageName.replace(".png",""));
                img.setImageResource(icon);
                img.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, img.getDrawable().getMinimumHeight() + (sidePadding*2)));
            } else {
                Drawable icon = getTintedDrawable(finalImageName, iconColorString);
                img.setImageDrawable(icon);
                if (iconColorString != 0)
                    icon.setTint(iconColorString);

                img.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, icon.getMinimumHeight() + (sidePadding*2)));
            }

            img.setScaleType(ImageView.ScaleType.CENTER);
            img.setPadding(mControlsMargin, sidePadding, mControlsMargin, sidePadding);

            // The circle background replaces BgColor and the height is recomputed from
            // IconRefSize, e.g. 44 dp × 3 + 2 × 30 px padding = 192 px.
            if (circleColor != 0) {
                img.setBackground(new ColorCircleDrawable(circleColor));
                img.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(iconRefSize * mScreenDensity) + (sidePadding*2)));
            }

        } catch (Exception e) {
            Log.d("devlog", e.toString());
            return null;
        }
        return img;
    }

    /**
     * Line-only separator: 20 dp tall with the line across its middle, or 1 dp when usePadding is
     * NO; extraSideMargins insets the line by mControlsMargin on both sides.
     */
    View createLineSeperator(boolean usePadding, boolean extraSideMargins, boolean small, int color, boolean dashed)
    {
        SeperatorView view = new SeperatorView(getContext(), false,small, color);
        view.setDashed(dashed);

        int height = (int) ((usePadding ? 20.0f : 1.0f) * mScreenDensity); 
        view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,height));

        if (extraSideMargins)
            view.setPadding(mControlsMargin,0,mControlsMargin,0);

        return view;    	
    }

    /**
     * With a name, the line sits in a 25 dp frame and the label is centered on it; the label's
     * background takes the container color so the line looks cut where the text sits. small and
     * usePadding are not applied in this variant.
     */
    View createLineSeperator(String name, boolean usePadding, boolean extraSideMargins, boolean small, int color, int backgroundColor, boolean dashed)
    {
        if (name == null) {
            return createLineSeperator(usePadding, extraSideMargins, small, color, dashed);
        }
        
        name= StringsLocalizer.Localize(name);
        final int frameHeight = (int) (25 * mScreenDensity);
        FrameLayout layout = new FrameLayout(getContext());
        layout.setPadding(mControlsMargin, 0, mControlsMargin, 0);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, frameHeight));

        SeperatorView view = new SeperatorView(getContext(), false, false, color);
        view.setDashed(dashed);

        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, frameHeight));
        layout.addView(view);

        TextView txt = new TextView(getContext());
        txt.setText(StyleGuide.formatString(getContext(), name, "", StyleGuide.COLOR.TEXT_SECONDARY));
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) (20 * mScreenDensity));
        textParams.gravity = Gravity.CENTER;
        txt.setLayoutParams(textParams);
        txt.setPadding((int)(10 * mScreenDensity),0,(int)(10 * mScreenDensity),0);
        txt.setBackgroundColor(backgroundColor);

        layout.addView(txt);

        return layout;
    }

    /**
     * Resolves the asset to a file path, builds the looping player, reads its aspect ratio and
     * sizes it like an image. Any Throwable, including the checked IOException from reading
     * metadata, leaves through rethrow unchanged.
     */
    private View createVideo(JSONObject obj) throws JSONException
    {
        try
        {
            String videoName = obj.getString("Video");
            String icon = obj.optString("Icon", null);
            boolean withBorder = stringToBoolean(obj.optString("WithBorder", ""));
            float maxHeight = (float) obj.optDouble("MaxHeight", 0.0);
            boolean keepRatio = stringToBoolean(obj.optString("KeepRatio", ""));
            String tag = obj.isNull("Tag") ? "" : obj.getString("Tag");
            String captions = !obj.isNull("Captions") ? obj.getString("Captions") : "";

            String videoPath = FileUtils.pathForAsset(videoName, getContext());
            View videoView = createVideo(videoPath, captions);
            float videoRatio = videoRatio(videoPath);

            videoView.setTag(tag);

            return layoutImageOrVideo(videoView, videoRatio, true, withBorder, icon, maxHeight);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * The video's height over its width, e.g. 1080 x 1920 portrait gives 1.78. Missing metadata
     * makes parseInt throw.
     */
    private static float videoRatio(String videoPath) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            int videoWidth = Integer.parseInt(retriever.extractMetadata(18));
            int videoHeight = Integer.parseInt(retriever.extractMetadata(19));
            return ((float) videoHeight) / videoWidth;
        } finally {
            // Released in finally so the retriever's native resources are freed even when parsing
            // throws.
            retriever.release();
        }
    }

    /**
     * Inflates the video-with-subtitles layout, rounds the video's corners by 5 dp through an
     * outline and loops playback once prepared. captions names a JSON asset; a parse error only
     * logs a warning and the video plays without subtitles.
     */
    private View createVideo(String uri, String captions) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        ViewGroup videoContainerView = (ViewGroup) inflater.inflate(R.layout.video_with_subtitles, null);
        
        VideoView videoView = videoContainerView.findViewById(R.id.video);
        videoView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                float radius = UIUtils.dpToPxi(5.0f, view.getContext());
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        videoView.setClipToOutline(true);
        // uri is a plain file path, so the file scheme is prefixed before parsing.
        videoView.setVideoURI(Uri.parse("file://" + uri));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });
        
        if (!TextUtils.isEmpty(captions)) {
            String jsonStr = AssetsUtils.loadJsonFromAssets(getContext(), captions);
            try {
                UIUtils.addSubtitlesToVideo(videoContainerView, new JSONArray(jsonStr));
            } catch (JSONException ex) {
                Log.w(NataliTaliMemo.class.getSimpleName(), "Error loading subtitles for video: " + ex.getMessage());
            }
        }

        return videoContainerView;
    }

    /**
     * Loads the picture into a bordered or drawable view and sizes it through layoutImageOrVideo;
     * a name ending in .mp4 becomes a looping video instead. Any exception returns null and the
     * item is skipped.
     */
    View createImage(JSONObject jSONObject, String image, boolean withBorder, String icon, float maxHeight, boolean keepRatio, String tag)
    {
        try
        {
            float bmpRatio = 1.0f;
            View view;

            if (image.endsWith(".mp4")) {
                String videoPath = FileUtils.pathForAsset(image, getContext());

                view = createVideo(videoPath, null);

                bmpRatio = videoRatio(videoPath);
            } else {
                Bitmap bmp = null;
                try {
                    File f = new File(image);
                    // Absolute paths are decoded from the file system first; relative names skip
                    // this step.
                    if(f.isAbsolute()) {
                        bmp = BitmapFactory.decodeFile(image);
                    }
                } catch (Exception e) {}
                
                // A drawable resource with the same name replaces any bitmap from the file step.
                int drawableId = AssetsUtils.getDrawableIdFromName(image);
                if (drawableId != 0) {
                    bmp = BitmapFactory.decodeResource(getContext().getResources(), drawableId);
                }
                if (bmp == null) {
                    try {
                        // Asset lookup runs only when both earlier steps failed; names without
                        // .png or .jpg get .jpg appended, e.g. "banner" opens "banner.jpg".
                        String imageWithExt = (image.endsWith(".png") || image.endsWith(".jpg")) ? image : image + ".jpg";
                        InputStream inp = getContext().getAssets().open(imageWithExt);
                        bmp = BitmapFactory.decodeStream(inp);
                        inp.close();
                    } catch (Exception e) {}
                }

                // A missing bitmap keeps a square ratio. imageWidth is the screen width
                // minus both control margins, e.g. 1080 - 2 * 45 = 990 px. A 0.5 ratio then scales
                // to 990 x 495.
                bmpRatio =  bmp == null ? 1.0f : (float)bmp.getHeight() / (float)bmp.getWidth() ;
                final int imageWidth = getContext().getResources().getDisplayMetrics().widthPixels - (mControlsMargin * 2); 
                if (withBorder) 
                {
                    view = new BorderedImageView(getContext(), withBorder);
                    view.setPadding(mControlsMargin, 0, mControlsMargin, 0);
                    if (bmp != null)
                        ((BorderedImageView)view).setBitmap(Bitmap.createScaledBitmap(bmp, imageWidth, (int) (imageWidth * bmpRatio), true));
                } 
                else 
                {
                    view = new DrawableView(getContext());
                    view.setClipToOutline(true);

                    // NoPadding YES removes the side insets so the image spans the full width.
                    final boolean noPadding = !jSONObject.isNull("NoPadding") && stringToBoolean(jSONObject.getString("NoPadding"));
                    view.setPadding(noPadding ? 0 : mControlsMargin, 0, noPadding ? 0 : mControlsMargin, 0);
                    ((DrawableView)view).setClipToPadding(true);

                    if (bmp != null)
                        ((DrawableView)view).setBitmap(Bitmap.createScaledBitmap(bmp, imageWidth, (int) (imageWidth * bmpRatio), true));

                    ((DrawableView)view).setScaleType(UIUtils.ScaleType.AspectFill);

                    // AspectFill is the default; KeepRatio YES switches to AspectFit.
                    if (keepRatio)
                        ((DrawableView)view).setScaleType(UIUtils.ScaleType.AspectFit);
                }

                // When no local source worked and the name is an http URL, the view shows a
                // separator-colored placeholder while a background thread downloads, scales to
                // imageWidth and posts the result back. The layout height was already fixed from
                // the 1.0 ratio, so the downloaded picture is fitted into that square box.
                if (bmp == null && image.toLowerCase().startsWith("http")) 
                {
                    final View finalImg = view;
                    view.setBackgroundColor(StyleGuide.COLOR.SEPARATOR);

                    final Handler handler = new Handler();
                    new Thread(new Runnable() 
                    {
                        public void run() {
                            try 
                            {
                                InputStream in = new URL(image).openStream();
                                Bitmap bmp;
                                try {
                                    bmp = BitmapFactory.decodeStream(in);
                                } finally {
                                    in.close();
                                }
                                final float bmpRatio = (float)bmp.getHeight() / (float)bmp.getWidth();
                                final Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, imageWidth, (int) (imageWidth * bmpRatio), true);

                                handler.post(new Runnable() 
                                {
                                    public void run() 
                                    {
                                        // Clearing the background removes the placeholder color.
                                        finalImg.setBackground(null);

                                        if (finalImg instanceof DrawableView) {
                                            ((DrawableView)finalImg).setBitmap(scaledBmp);
                                            ((DrawableView)finalImg).setScaleType(UIUtils.ScaleType.AspectFill);
                                        }
                                        else if (finalImg instanceof ImageView) {
                                            ((ImageView)finalImg).setImageBitmap(scaledBmp);
                                            ((ImageView)finalImg).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        }
                                        else if (finalImg instanceof BorderedImageView) {
                                            ((BorderedImageView)finalImg).setBitmap(scaledBmp);
                                            finalImg.invalidate();
                                        }
                                    }
                                });
                            } 
                            catch (Exception e) 
                            {
                                Log.e("Error", e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }

            view.setTag(tag);

            return layoutImageOrVideo(view, bmpRatio, false, withBorder, icon, maxHeight);

        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Height is the content width times ratio, capped at maxHeight as a fraction of screen height,
     * e.g. 990 px × 0.75 = 742, capped to 0.3 × 1920 = 576. Videos are then narrowed to keep their
     * ratio at the capped height, and an icon wraps the view in a taller RelativeLayout with a
     * round badge at bottom center.
     */
    private View layoutImageOrVideo(View imgOrVideoView, float ratio, boolean isVideo, boolean withBorder, String icon, float maxHeight) {
        Context context = getContext();
        final int imgHeight = (int)((context.getResources().getDisplayMetrics().widthPixels - (mControlsMargin * 2)) * ratio);

        int finalHeight = imgHeight;
        if (maxHeight > 0) {
            int _maxHeight = (int) (context.getResources().getDisplayMetrics().heightPixels * maxHeight);
            if (finalHeight > _maxHeight) {
                finalHeight = _maxHeight;
            }
        }
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, finalHeight);

        // Bordered images sit flush; others get a top margin.
        if (!withBorder) {
            imgParams.setMargins(0,mControlsMargin,0,0);
        }

        imgOrVideoView.setLayoutParams(imgParams);

        if (isVideo) {
            splitVideo:
            {
                // Width that keeps the ratio at the final height, e.g. 576 / 0.5625 = 1024 px; the
                // video and its captions both get it so the subtitles stay as wide as the picture.
                int videoWidth = (int) (finalHeight / ratio);

                // fix video view size
                View _v = imgOrVideoView.findViewById(R.id.video);
                ViewGroup.LayoutParams _p = _v.getLayoutParams();
                _p.width = videoWidth;

                // fix captions size
                _v = imgOrVideoView.findViewById(R.id.captions);
                _p = _v.getLayoutParams();
                _p.width = videoWidth;
            }
        }

        if (icon != null) {
            Drawable iconDrawable = getTintedDrawable(icon, 0);
            ImageView iconView = new ImageView(getContext());
            iconView.setImageDrawable(iconDrawable);
            iconView.setScaleType(ImageView.ScaleType.CENTER);

            // Badge size is 1.5 × the icon's larger side and at least 60 dp; half of it becomes
            // the corner radius, so the shape is a circle.
            int iconSize = (int) (Math.max(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight()) * 1.5);
            int minSize = (int) (60 * mScreenDensity);
            if (iconSize < minSize) {
                iconSize = minSize;
            }
            int iconR = iconSize / 2;
            ShapeDrawable bg = new ShapeDrawable(new RoundRectShape(new float[] { iconR, iconR, iconR, iconR, iconR, iconR, iconR, iconR }, null, null));
            bg.getPaint().setColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
            iconView.setBackground(bg);

            RelativeLayout relativeLayout = new RelativeLayout(getContext());
            // Extra height holds the badge below the image: e.g. 495 + 90 + 2 × 45 = 675 px, so a
            // 180 px badge spans 495 to 675 and covers the last 45 px of an image that ends at
            // 540.
            relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, finalHeight + iconR + mControlsMargin * 2));
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            iconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            iconView.setLayoutParams(iconParams);
            relativeLayout.addView(imgOrVideoView);
            relativeLayout.addView(iconView);

            return relativeLayout;

        } else {

            return imgOrVideoView;
        }
    }
 
    /**
     * A general button whose listener opens url externally or in WebViewController; the fixed "__"
     * tag keeps it clickable, since createGeneralButton disables taps for an empty tag. Failures
     * to start the activity are only logged.
     */
    View createLinkButton(String icon, String rawText, int colorOfText, int iconTintColor, HorizontalAlignment align, String style, final String url, boolean addMargins, final boolean isExternal)
    {
        return createGeneralButton(icon, null, rawText, align, "__", iconTintColor, 
                                   colorOfText == 0 ? StyleGuide.COLOR.TEXT_BODY : colorOfText, 
                                   style, false, addMargins, false, 
                                   false, false, null, false,
                                   new View.OnClickListener() {                                                     
                @Override
                public void onClick(View v) {
                    try {
                        if (isExternal) {
                            Intent mine = new Intent(Intent.ACTION_VIEW, Uri.parse(url));                                
                            getContext().startActivity(mine);
                        } else {
                            WebViewController.showUrl((AppCompatActivity)getContext(), url);
                        }
                    } catch (Exception e) {
                        Log.d("devlog", e.toString());
                    }
                }
            });
    }

    /**
     * Card actions arrive as (tag, value); the value is dropped and the tag travels through a
     * throwaway View into mOnClickListener, so deck actions reach the caller like any other tap.
     */
    View createCardsView(JSONArray cardsArr) {

        CardsPagerView cardView = new CardsPagerView(getContext(), cardsArr, new Card.OnCardActionListener()
        {
            @Override
            public void onAction(String tag, String value) 
            {
                if (mOnClickListener != null) {

                    View fakeView = new View(getContext());
                    fakeView.setTag(tag);
                    mOnClickListener.onClick(fakeView);
                }
            }
        });

        mCardsView = cardView;
        cardView.setElevation(-100.0f);

        return cardView;
    }

    /**
     * Enables the gated button only when every registered editor has text; with no editors it
     * stays enabled. Disabled means half alpha and not clickable.
     */
    void enableDisableButton()
    {
        if (mButtonToEnableDisable == null)
            return;

        boolean enable = true;

        if (mTextEditors != null) {
            for (EditText editor : mTextEditors)
                if (editor.getText().length() == 0)
                    enable = false;
        }

        mButtonToEnableDisable.setAlpha(enable ? 1.0f : 0.5f);
        mButtonToEnableDisable.setClickable(enable);
    }

    /**
     * Draws a white rounded card with an 80 dp colored strip on the trailing side that holds the
     * icon asset. The white rect is shifted by the strip width so only its strip-side corners show
     * rounded, e.g. at density 3 it spans −240 to width − 240 in left-to-right layouts.
     */
    View createCardBtn(String rawText, String tag, View.OnClickListener clickListener, int colorOfText, String icon, String iconBgColor)
    {
        Bitmap bmp = null;
        try {
            InputStream inp = getContext().getAssets().open(icon);
            bmp = BitmapFactory.decodeStream(inp);
            inp.close();
        } catch (Exception e) {}
        final Bitmap finalIcon = bmp;

        final Paint bgPaint = new Paint();
        bgPaint.setColor(Color.WHITE);
        bgPaint.setStyle(Paint.Style.FILL);

        final Paint bgIcon = new Paint();
        bgIcon.setColor(Color.parseColor(iconBgColor));
        bgIcon.setStyle(Paint.Style.FILL);

        final int logoWidth = (int) (80 * mScreenDensity);

        LinearLayout btn = new LinearLayout(getContext()) {
            @Override
            public void draw(Canvas canvas) {
                final float cornerRadius = StyleGuide.CORNER_RADIUS_SMALL * mScreenDensity;
                canvas.drawRect(0, 0, getWidth(), getHeight(), bgIcon);
                if (StyleGuide.isRTLLanguage()) {
                    canvas.drawRoundRect(logoWidth, 0, getWidth() + logoWidth, getHeight(), cornerRadius, cornerRadius, bgPaint);
                } else {
                    canvas.drawRoundRect(-logoWidth, 0, getWidth() - logoWidth, getHeight(), cornerRadius, cornerRadius, bgPaint);
                }
                super.draw(canvas);
                // A missing asset leaves only the strip and the text.
                if (finalIcon == null)
                    return;
                int width = (int) (60 * mScreenDensity);
                // The icon is drawn 60 dp wide with height from its aspect ratio, centered in the
                // strip, e.g. left = width − 240 + 30 at density 3.
                int height = finalIcon.getHeight() * width / finalIcon.getWidth();

                int top = (int) ((getHeight() - height) / 2);
                int left = getWidth()-logoWidth + (logoWidth - width) / 2;

                if (StyleGuide.isRTLLanguage()) {
                    left = (logoWidth - width) / 2;
                }

                canvas.drawBitmap(finalIcon, new Rect(0, 0, finalIcon.getWidth(), finalIcon.getHeight()), new Rect(left, top, left + width, top + height), null);
            }
        };

        btn.setBackgroundColor(0);
        btn.setOrientation(LinearLayout.HORIZONTAL);
        btn.setGravity(Gravity.CENTER_HORIZONTAL);

        int padding = (int) (20 * mScreenDensity);

        Button txt = new Button(getContext());

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textParams.gravity = StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT;
        txt.setGravity(StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT);
        txt.setMinimumHeight((int) (50 * mScreenDensity));
        txt.setAllCaps(false);
        txt.setBackgroundColor(0);

        // Trailing padding reserves the strip width so text never runs under the icon.
        txt.setPadding(mControlsMargin, padding, mControlsMargin + logoWidth, padding); 
        if (StyleGuide.isRTLLanguage()) {
            txt.setPadding(mControlsMargin + logoWidth, padding, mControlsMargin, padding);
        }
        txt.setText(StyleGuide.formatString(getContext(), rawText, colorOfText));
        txt.setLayoutParams(textParams);
        txt.setClickable(true);
        txt.setOnClickListener(clickListener);
        txt.setTag(tag);

        btn.addView(txt);

        return btn;
    }

    /**
     * White button with a shadowed rounded body, a separator-colored outline and the asset image
     * drawn as a square at the leading end, all clipped to the rounded body. The body is inset by
     * mControlsMargin at the sides, 1 dp at the top and 3 dp at the bottom, leaving room for the
     * shadow.
     */
    View createGoogleBtn(String rawText, String tag, View.OnClickListener clickListener)
    {
        final int margins = mControlsMargin;
        final int marginT = (int) (1 * mScreenDensity);
        final int marginB = (int) (3 * mScreenDensity);
        final float cornerRadius = 2 * mScreenDensity;

        final Paint bgPaint = new Paint();
        bgPaint.setColor(Color.WHITE);
        bgPaint.setStyle(Paint.Style.FILL);

        final Paint bgButton = new Paint();
        bgButton.setColor(Color.WHITE);
        bgButton.setStyle(Paint.Style.FILL);
        bgButton.setShadowLayer(1.5f * mScreenDensity, 0.0f, 0.75f * mScreenDensity, 0x3f000000);

        final Paint outline = new Paint();
        outline.setColor(StyleGuide.COLOR.SEPARATOR);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(1 * mScreenDensity);

        Bitmap bmp = null;
        try {
            InputStream inp = getContext().getAssets().open("google_sigin.png");
            bmp = BitmapFactory.decodeStream(inp);
            inp.close();
        } catch (Exception e) {}
        final Bitmap finalIcon = bmp;
        final Path clipPath = new Path();

        LinearLayout btn = new LinearLayout(getContext()) {
            @Override
            public void draw(Canvas canvas) {
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), bgPaint);

                canvas.drawRoundRect(margins,marginT, canvas.getWidth() - margins, canvas.getHeight() - marginB,
                        cornerRadius,
                        cornerRadius,
                        bgButton);

                canvas.drawRoundRect(margins,marginT, canvas.getWidth() - margins, canvas.getHeight() - marginB,
                        cornerRadius,
                        cornerRadius,
                        outline);

                clipPath.reset();
                clipPath.addRoundRect(margins,marginT, canvas.getWidth() - margins, canvas.getHeight() - marginB,
                        cornerRadius,
                        cornerRadius,
                        Path.Direction.CW);
                clipPath.close();
                canvas.save();
                canvas.clipPath(clipPath);

                super.draw(canvas);

                // The image is as tall as the body, e.g. a 150 px view at density 3 gives 150 − 9
                // − 3 = 138 px.
                int size = canvas.getHeight() - marginB - marginT;
                canvas.drawBitmap(finalIcon,
                        new Rect(0, 0, finalIcon.getWidth(), finalIcon.getHeight()),
                        new Rect(margins, marginT, margins + size, marginT + size),
                        null);

                canvas.restore();

            }
        };

        // Software rendering lets Paint.setShadowLayer draw on shapes, which hardware rendering
        // draws only for text on older Android versions.
        btn.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        btn.setBackgroundColor(Color.WHITE);
        btn.setClipToOutline(true);
        btn.setClipChildren(true);
        btn.setOrientation(LinearLayout.HORIZONTAL);
        btn.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView txt = new TextView(getContext());

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER;
        txt.setGravity(Gravity.CENTER);
        txt.setMinimumHeight((int) (50 * mScreenDensity));
        txt.setTypeface(Typeface.DEFAULT);
        txt.setAllCaps(false);
        txt.setText(StringsLocalizer.localize(rawText));
        txt.setTextColor(StyleGuide.COLOR.TEXT_SECONDARY);
        txt.setLayoutParams(textParams);
        txt.setClickable(true);
        txt.setOnClickListener(clickListener);
        txt.setTag(tag);
        txt.setMinimumWidth((int) (180 * mScreenDensity));

        btn.addView(txt);

        return btn;	
    }

    /**
     * Builds a centered button, optionally full width with the gradient background and ripple.
     * Text and icon colors are color strings, and "none" leaves the icon untinted. A gated button
     * is registered and evaluated at once, and Disabled YES greys it out afterwards.
     */
    View createActionBtn(String rawText, String colorOfTextStr, String tag, boolean enabledOnlyWhenEditorsNotEmpty, boolean fullWidth, int bgColorOfCell, String icon, String iconColor, View.OnClickListener clickListener, boolean enable)
    {
        String caption = StringsLocalizer.Localize(rawText);
        LinearLayout parent = new LinearLayout(getContext());

        parent.setOrientation(LinearLayout.HORIZONTAL);
        parent.setPadding(mControlsMargin, 0, mControlsMargin, 0);
        parent.setGravity(Gravity.CENTER_HORIZONTAL);

        if (fullWidth)
            parent.setPadding((int)(6 * mScreenDensity), 0, (int)(6 * mScreenDensity), (int)(6 * mScreenDensity));

        DordanorButton txt = new DordanorButton(getContext());

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER;

        txt.setAllCaps(false);
        txt.setColor(stringToColor(colorOfTextStr));
        txt.setText(StyleGuide.formatString(getContext(), caption, stringToColor(colorOfTextStr)));

        txt.setLayoutParams(textParams);
        txt.setClickable(true);
        txt.setOnClickListener(clickListener);
        txt.setTag(tag);
        txt.setMinimumWidth((int) (180 * mScreenDensity));

        if(icon != null) {
            Drawable iconDraw = iconWithColor(icon, iconColor);
            txt.setCompoundDrawablesWithIntrinsicBounds(iconDraw, null, null, null);
            // Two spaces separate the caption from the compound icon.
            txt.setText("  " + txt.getText());
        }

        if (fullWidth) {
            // mutate gives this button its own drawable state, so changing the corner radius does
            // not alter other users of the same resource.
            GradientDrawable shape = (GradientDrawable) getContext().getDrawable(R.drawable.gradient_btn_bg).mutate();
            shape.setCornerRadius(mScreenDensity * 5);

            RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(StyleGuide.COLOR.TOUCH_INDICATOR_DARK), shape, null);
            txt.setBackground(ripple);
        }

        if (enabledOnlyWhenEditorsNotEmpty) {
            mButtonToEnableDisable = txt;
            enableDisableButton();
        }

        if (!enable) {
            txt.setAlpha(0.5f);
            txt.setClickable(false);
        }

        txt.setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.BUTTON_RAISED,getContext()));
        txt.setClipToOutline(false);
        txt.setStateListAnimator(null);

        parent.setClipChildren(false);
        parent.setClipToOutline(false);
        parent.setClipToPadding(false);

        parent.addView(txt);

        return parent;
    }

    /**
     * Makes every registered editor unfocusable; read-only editors and other views are left as
     * they are.
     */
    @Override
    public void clearFocus()
    {    	
        if (mTextEditors != null) 
        {
            for (EditText edit : mTextEditors) 
            {         	        	
                edit.setFocusable(false);
                edit.setFocusableInTouchMode(false);	
            }
        }    	 
    }

    /**
     * Hides the keyboard and marks the view as hiding, which turns afterKeyboardHide into a no-op
     * from then on.
     */
    public void setHiding()
    {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        clearFocus();
        mHiding = true;
    }

    /**
     * Resets focus state after the keyboard closes: editors become unfocusable so the table drops
     * focus, and after 100 ms touch focus returns on screens with two or more editors. A single
     * editor stays unfocusable in touch mode until tapped, when its click listener enables it
     * again. Finally the gated button is re-evaluated.
     */
    void afterKeyboardHide()
    {
        if (mHiding)
            return;

        mFocusedView = null;

        animateYTo(0);    	

        if (mTextEditors != null) 
        {
            for (EditText edit : mTextEditors) 
            {
                edit.setFocusable(false);
                edit.setFocusableInTouchMode(false);	
            }
        }

        mTableView.clearFocus();

        if (mTextEditors != null && mTextEditors.size() > 1)
        {
            // re-enable touch focus on the editors after a short delay
            Handler h = new Handler();
            h.postDelayed(new Runnable() 
            {
                public void run() 
                {
                    for (EditText edit : mTextEditors) {
                        edit.setFocusableInTouchMode(true);	
                    }
                }
            }, 100);
        }

        enableDisableButton();
    }

    EditText createEditText(String rawPlaceholder, String text, String tag, final boolean editable)
    {
        return createEditText(rawPlaceholder, text, tag, editable, 32);
    }
    
    /**
     * Builds a single-line bordered editor with a localized hint and accent-colored text. Editors
     * start unfocusable so no keyboard opens on load; an editable one becomes focusable on tap,
     * requests focus, shows the keyboard and is registered in mTextEditors. Every editor
     * re-evaluates the gated button on each text change.
     */
    EditText createEditText(String rawPlaceholder, String text, String tag, final boolean editable, int corners)
    {
        // A null placeholder stays null instead of going through the localizer.
        final String placeholder = rawPlaceholder != null ? StringsLocalizer.localize(rawPlaceholder) : rawPlaceholder;
        final EditTextBackEvent editText = new EditTextBackEvent(getContext());
        editText.setBackground(BorderDrawable.create(getContext(), -1, StyleGuide.COLOR.SEPARATOR, corners));
        editText.setHint(StyleGuide.formatString(getContext(), placeholder, "", StyleGuide.COLOR.TEXT_SECONDARY));
        editText.setSingleLine();
        editText.setPadding((int)(10 * mScreenDensity),0,0,0);
        editText.setText(StyleGuide.formatString(getContext(), text, "", StyleGuide.COLOR.TEXT_ACCENT));
        editText.setClickable(editable);
        editText.setTag(tag);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setTypeface(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13 * StyleGuide.TEXT_SCALE);
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);

        if (!editable) {
            editText.setCursorVisible(false);
        } else {

            if (mTextEditors == null)
                mTextEditors = new ArrayList<EditText>();

            mTextEditors.add(editText);
            editText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mBlockAnim = false;
                    v.setFocusableInTouchMode(true);
                    v.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 1);
                }
            });
        }

        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) 
            {
                enableDisableButton();    			
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
        {                
            @Override                
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
                // Done resets the editing state; other actions only refresh the button. Returning
                // false lets the platform handle the action as well.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    afterKeyboardHide();    				

                enableDisableButton();
                return false;                
            }                
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    mFocusedView = null;

                    // Waits 100 ms so that focus moving straight to another editor sets
                    // mFocusedView again and the reset is skipped.
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            if (mFocusedView == null)
                                animateYTo(0);
                        }
                    }, 100);
                    return;
                }

                // Every editor made here is an EditTextBackEvent, so the cast holds.
                EditTextBackEvent edit = (EditTextBackEvent) view;
                edit.makeSureEditTextIsVisible();

                mFocusedView = view;
            }
        });

        return editText;
    }

    /**
     * Wraps one 50 dp editor in a padded row. imeOption names an EditorInfo constant looked up by
     * reflection after upper-casing, e.g. "ime_action_next" resolves IME_ACTION_NEXT; unknown
     * names are ignored. Tags PASSWORD, MAIL and COUPON, in any case, add masking, an email
     * keyboard, or forced upper-case ASCII.
     */
    View createTextField(String rawPlaceholder, String text, String tag, final boolean editable, HorizontalAlignment align, String imeOption)
    {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(mControlsMargin, 0, mControlsMargin, 0);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (50 * mScreenDensity));

        EditText editText = createEditText(rawPlaceholder, text, tag, editable);
        editText.setLayoutParams(layoutParams);
        editText.setPadding((int)(10 * mScreenDensity),0,(int)(10 * mScreenDensity),0);

        if (imeOption != null) {
            try {
                Field f = EditorInfo.class.getField(imeOption.toUpperCase());
                int imeOpt = f.getInt(null);
                editText.setImeOptions(imeOpt);
            } catch (Exception e) {}
        }
        
        if (align == HorizontalAlignment.ALIGN_TO_CENTER) {
            editText.setGravity(Gravity.CENTER);
            editText.setTextAlignment(EditText.TEXT_ALIGNMENT_GRAVITY);
        }

        if (tag != null) 
        {
            if (tag.equalsIgnoreCase("PASSWORD")) {
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            if (tag.equalsIgnoreCase("MAIL")) {
                editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }
            if (tag.equalsIgnoreCase("COUPON")) {
                editText.setImeOptions(EditorInfo.IME_FLAG_FORCE_ASCII);
                editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_URI);
            }
        }

        layout.addView(editText);

        return layout;
    }

    /**
     * Row of a country-code label, a weighted phone editor and an optional primary-colored action
     * icon, clipped to a rounded rect with the outline drawn on top. Done on the keyboard or a tap
     * on the icon hides the keyboard and reports to listener; a tap on the label opens the shared
     * country picker, which needs a FragmentActivity context.
     */
    View createPhoneNumberField(String rawPlaceholder, final String text, String icon, final String tag, final View.OnClickListener listener)
    {
        final float cornerRadius = StyleGuide.CORNER_RADIUS_SMALL * mScreenDensity;

        final Paint outline = new Paint();
        outline.setColor(StyleGuide.COLOR.SEPARATOR);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(1 * mScreenDensity);

        final Path clipPath = new Path();

        LinearLayout layout = new LinearLayout(getContext()) {
            @Override
            public void draw(Canvas canvas) {

                clipPath.reset();
                clipPath.addRoundRect(mControlsMargin, 0, canvas.getWidth() - mControlsMargin, canvas.getHeight(),
                        cornerRadius,
                        cornerRadius,
                        Path.Direction.CW);
                clipPath.close();
                canvas.save();
                canvas.clipPath(clipPath);

                super.draw(canvas);
                canvas.restore();

                canvas.drawRoundRect(mControlsMargin,0, canvas.getWidth() - mControlsMargin, canvas.getHeight(),
                        cornerRadius,
                        cornerRadius,
                        outline);

            }
        };

        layout.setBackgroundColor(0);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(mControlsMargin, 0, mControlsMargin, 0);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, (int) (50 * mScreenDensity));
        layoutParams.weight = 1.0f;

        final EditText editText = createEditText(rawPlaceholder, text, tag, true, 0);
        editText.setLayoutParams(layoutParams);
        editText.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setPadding((int)(10 * mScreenDensity),0,(int)(10 * mScreenDensity),0);
        editText.setBackground(BorderDrawable.create(getContext(), -1, StyleGuide.COLOR.SEPARATOR, 14));

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    // The editor is passed as the view, so the action string is the field's tag.
                    listener.onClick(v);
                    return true;
                }
                return false;
            }
        });

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textParams.weight = 0.0f;
        Label nationalCode = new Label(getContext());
        nationalCode.setLayoutParams(textParams);
        nationalCode.setGravity(Gravity.CENTER);
        nationalCode.setPadding(mControlsMargin, 0, mControlsMargin, 0);
        nationalCode.setBackground(BorderDrawable.create(getContext(), -1, StyleGuide.COLOR.SEPARATOR, 27));
        // Starts as +1 before setCountryCodeLabel below is handed the label.
        nationalCode.setText(StyleGuide.formatString(getContext(), "+1 "));
        nationalCode.setClickable(true);
        nationalCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                mCountryCodePicker.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "COUNTRY");
            }
        });

        if (mCountryCodePicker == null) {
            mCountryCodePicker = new CountryCodePickerController();
        }

        mCountryCodePicker.setCountryCodeLabel((Activity) getContext(), nationalCode);

        // When text starts with a known country code the editor shows only the rest, e.g. a
        // two-character code drops the first two characters; otherwise the full text from
        // createEditText stays.
        if (text.length() > 1) {
            String foundCountryCode = mCountryCodePicker.findCountryCodeOfNumber(text);
            if (foundCountryCode != null) {
                editText.setText(StyleGuide.formatString(getContext(), text.substring(foundCountryCode.length()), "", StyleGuide.COLOR.TEXT_ACCENT));
            }
        }

        layout.addView(nationalCode);
        layout.addView(editText);

        if (icon != null) {
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams((int) (50 * mScreenDensity), ViewGroup.LayoutParams.MATCH_PARENT);
            iconParams.gravity = Gravity.END;
            iconParams.weight = 0.0f;

            ImageView iconView = new ImageView(getContext());
            iconView.setImageDrawable(getTintedDrawable(icon, -1));
            iconView.setTag(tag);
            iconView.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
            iconView.setScaleType(ImageView.ScaleType.CENTER);
            iconView.setLayoutParams(iconParams);
            iconView.setClickable(true);
            iconView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    listener.onClick(v);
                }
            });

            layout.addView(iconView);
        }

        return layout;
    }

    /**
     * Icon aligned to the editor's top and bottom, which requires the editor to have an id
     * already. Left icons are 60 dp wide, title-tinted, on a bordered background; right icons are
     * 50 dp on the primary color. With a listener, a tap hides the keyboard and reports the icon's
     * tag.
     */
    ImageView createIconForTextField(final EditText editText, String icon, String tag, boolean isLeft, final View.OnClickListener listener)
    {
        int iconColor = isLeft ? StyleGuide.COLOR.TITLE : -1;

        int width = 50;
        if (isLeft)
            width = 60;
        Drawable iconDrawable = getTintedDrawable(icon, iconColor);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams((int) (width * mScreenDensity), ViewGroup.LayoutParams.MATCH_PARENT);
        iconParams.addRule(isLeft ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        iconParams.addRule(RelativeLayout.ALIGN_BOTTOM, editText.getId());

        ImageView iconView = new ImageView(getContext());
        iconView.setImageDrawable(iconDrawable);
        iconView.setTag(tag);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        iconView.setLayoutParams(iconParams);
        iconView.setBackgroundColor(isLeft ? Color.WHITE : StyleGuide.COLOR.PRIMARY);

        if (isLeft) {
            iconView.setBackground(BorderDrawable.create(getContext(), Color.WHITE, StyleGuide.COLOR.SEPARATOR, 11));
        }

        if (listener != null)
        {
            iconView.setClickable(true);
            iconView.setOnClickListener(new OnClickListener() {

                @Override 
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    listener.onClick(v);
                }
            });
        }

        return iconView;
    }
    /**
     * Six-slot numeric code field: the editor always shows six characters, digits followed by '*'
     * placeholders, and the watcher rewrites it after every edit. OTP mode pins the cursor to the
     * end, so typing appends and deleting removes the last character.
     */
    View createOTPField(String rawPlaceholder, final String text, String icon, final String tag, final View.OnClickListener listener)
    {
        final float cornerRadius = StyleGuide.CORNER_RADIUS_SMALL * mScreenDensity;

        final Paint outline = new Paint();
        outline.setColor(StyleGuide.COLOR.SEPARATOR);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(1 * mScreenDensity);

        final Path clipPath = new Path();

        RelativeLayout layout = new RelativeLayout(getContext()) {
            @Override
            public void draw(Canvas canvas) {

                clipPath.reset();
                clipPath.addRoundRect(mControlsMargin, 0, canvas.getWidth() - mControlsMargin, canvas.getHeight(),
                        cornerRadius,
                        cornerRadius,
                        Path.Direction.CW);
                clipPath.close();
                canvas.save();
                canvas.clipPath(clipPath);

                super.draw(canvas);
                canvas.restore();

                canvas.drawRoundRect(mControlsMargin,0, canvas.getWidth() - mControlsMargin, canvas.getHeight(),
                        cornerRadius,
                        cornerRadius,
                        outline);

            }
        };

        layout.setBackgroundColor(0);
        layout.setPadding(mControlsMargin, 0, mControlsMargin, 0);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (50 * mScreenDensity));
        if (icon != null) {
            // Leaves 50 dp on the right for the icon view.
            layoutParams.setMargins(0, 0, (int) (50 * mScreenDensity), 0);
        }

        final EditText editText = createEditText(rawPlaceholder, text, tag, true, 0);
        ((EditTextBackEvent) editText).setOTPMode();

        editText.setId(View.generateViewId());
        editText.setLayoutParams(layoutParams);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | 0x00080000);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setTypeface(Typeface.MONOSPACE);
        editText.setTextSize(30.0f);
        editText.setText("******");
        editText.setCursorVisible(false);
        editText.setGravity(Gravity.CENTER);
        editText.addTextChangedListener(new TextWatcher() {
            boolean mIgnoreTextChanges;
            CharSequence mOTPText = editText.getText();

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                if (mIgnoreTextChanges) {
                    return;
                }
                // The flag stops the setText below from re-entering this watcher.
                mIgnoreTextChanges = true;

                StringBuilder st;

                // Example: "12****" plus a typed 3 reads "12****3", stripped to "123" and padded
                // to "123***"; a deletion from "12****" leaves five characters, so the previous
                // value loses its last digit and becomes "1*****".
                if (editText.getText().length() >= 7) {
                    // A digit was typed in addition to the six placeholder chars
                    st = new StringBuilder(sequence.toString().replaceAll("[*]", ""));
                } else {
                    // It means the user have deleted a char, so remove it from the origin text also
                    st = new StringBuilder(mOTPText.toString().replaceAll("[*]", ""));

                    if (st.length() >= 1) {
                        st.deleteCharAt(st.length() - 1);
                    }
                }

                while (st.length() < 6) st.append('*');

                // Extra digits are cut, e.g. "123456" plus a typed 7 keeps "123456".
                mOTPText = st.substring(0,6);
                editText.setText(mOTPText);
                mIgnoreTextChanges = false;
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    listener.onClick(v);
                    return true;
                }
                return false;
            }
        });

        layout.addView(createIconForTextField(editText, icon, tag, false, listener));
        layout.addView(editText);

        return layout;
    }

    /**
     * Rounded, outlined email editor with an optional right action icon and an optional left
     * decorative icon. Editor margins reserve room only when a right icon exists: 50 dp on the
     * right, plus 60 dp on the left if a left icon is also given. Done is requested as the
     * keyboard action only with a right icon, and then hides the keyboard and reports to listener.
     */
    View createEmailField(String rawPlaceholder, String text, String icon, String leftIcon, String tag, HorizontalAlignment align, final View.OnClickListener listener)
    {
        final float cornerRadius = StyleGuide.CORNER_RADIUS_SMALL * mScreenDensity;

        final Paint outline = new Paint();
        outline.setColor(StyleGuide.COLOR.SEPARATOR);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(1 * mScreenDensity);

        final Path clipPath = new Path();

        RelativeLayout layout = new RelativeLayout(getContext()) {
            @Override
            public void draw(Canvas canvas) {

                clipPath.reset();
                clipPath.addRoundRect(mControlsMargin, 0, canvas.getWidth() - mControlsMargin, canvas.getHeight(),
                        cornerRadius,
                        cornerRadius,
                        Path.Direction.CW);
                clipPath.close();
                canvas.save();
                canvas.clipPath(clipPath);

                super.draw(canvas);
                canvas.restore();

                canvas.drawRoundRect(mControlsMargin,0, canvas.getWidth() - mControlsMargin, canvas.getHeight(),
                        cornerRadius,
                        cornerRadius,
                        outline);

            }
        };

        layout.setBackgroundColor(0);
        layout.setPadding(mControlsMargin, 0, mControlsMargin, 0);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (50 * mScreenDensity));
        if (icon != null) {
            int leftPadding = leftIcon != null ? (int) (60 * mScreenDensity) : 0;
            layoutParams.setMargins(leftPadding, 0, (int) (50 * mScreenDensity), 0);
        }

        final EditText editText = createEditText(rawPlaceholder, text, tag, true, 0);
        editText.setId(View.generateViewId());
        editText.setLayoutParams(layoutParams);
        editText.setPadding((int)(10 * mScreenDensity),0,(int)(10 * mScreenDensity),0);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        if (align == HorizontalAlignment.ALIGN_TO_CENTER) {
            editText.setGravity(Gravity.CENTER);
        }
        
        if (icon != null) {
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    listener.onClick(v);
                    return true;
                }
                return false;
            }
        });

        if (icon != null) {
            ImageView view = createIconForTextField(editText, icon, tag, false, listener);
            // Wraps the icon's primary background in a ripple for touch feedback.
            view.setBackground(UIUtils.createRippleBackground(view.getBackground()));
            layout.addView(view);
        }

        if (leftIcon != null) {

            editText.setBackground(BorderDrawable.create(getContext(), Color.WHITE, StyleGuide.COLOR.SEPARATOR, 4));
            layout.addView(createIconForTextField(editText, leftIcon, tag, true, null));
        }
        
        layout.addView(editText);

        return layout;
    }

    /**
     * Zero until the table has been measured.
     */
    public int getTableHeight()
    {
        return mTableView.getMeasuredHeight();
    }

    /**
     * Names ending in .png load the drawable resource untinted and without bounds set; other names
     * come from IconFactory, tinted unless color is 0, with bounds set to the intrinsic size so
     * spans can measure them.
     */
    Drawable getTintedDrawable(String iconName, int color)
    {
        if (iconName.endsWith(".png")) {
            int drawableId = AssetsUtils.getDrawableIdFromName(iconName.replace(".png",""));
            return getContext().getDrawable(drawableId);
        }
        
        Drawable icon = IconFactory.getIconDrawable(iconName);
        if (color != 0) {
            icon.setTint(color);
        }
        int h = icon.getIntrinsicHeight();
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), h);        
        return icon;
    }
    
    /**
     * A 50 dp icon column beside a borderless button holding the text, in text-then-icon order for
     * right-to-left languages. A first <br> splits a heading from the body, e.g. "Title<br>Body"
     * becomes "<h3>Title</h3>Body". A null icon makes getTintedDrawable throw, so the item is
     * logged and skipped.
     */
    View createBullet(String icon, String rawText, int color, String tag, View.OnClickListener clickListener)
    {
        try 
        {
            Drawable iconDrawable = getTintedDrawable(icon, color == 0 ? StyleGuide.COLOR.PRIMARY : color);
            String _tmp = StringsLocalizer.Localize(rawText);
            _tmp = _tmp.contains("<br>") ? "<h3>" + _tmp.replaceFirst("<br>", "</h3>") : _tmp;
            final String text = _tmp;
            
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setPadding(mControlsMargin, 0, mControlsMargin, 0);
            LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            txtParams.gravity = Gravity.TOP|Gravity.START;
            
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams((int)(50 * mScreenDensity), ViewGroup.LayoutParams.WRAP_CONTENT);
            iconParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
            
            final ImageView bulletIcon = new ImageView(getContext());
            bulletIcon.setImageDrawable(iconDrawable);
            bulletIcon.setScaleType(ImageView.ScaleType.CENTER);
            bulletIcon.setLayoutParams(iconParams);
            
            final Button bullet = new Button(getContext());
            bullet.setLinkTextColor(StyleGuide.COLOR.TEXT_BODY);
            bullet.setAllCaps(false);
            bullet.setPadding(mControlsMargin, 0, mControlsMargin*2, 0);
            bullet.setBackgroundColor(0);
            bullet.setText(StyleGuide.formatString(getContext(), text, "", color));
            bullet.setLayoutParams(txtParams);
            bullet.setGravity(Gravity.TOP|Gravity.START);
            
            if (StyleGuide.isRTLLanguage()) {
                iconParams.gravity = Gravity.START|Gravity.CENTER_HORIZONTAL;
                txtParams.weight = 1;
                layout.addView(bullet);
                layout.addView(bulletIcon);
                bullet.setPadding(mControlsMargin*2, 0, mControlsMargin, 0);
            } else {
                layout.addView(bulletIcon);
                layout.addView(bullet);
            }
            
            // Only tagged bullets report taps.
            if (tag != null) 
            {
                bullet.setClickable(true);
                bullet.setOnClickListener(clickListener);
                bullet.setTag(tag);
            }
            return layout;
        } 
        catch (Exception e) 
        {
            Log.d("devlog", e.toString());
            return null;
        }
    }
        
    /**
     * Row, or column when Vertical is YES, of equal-weight buttons, icons and text fields inside a
     * rounded clip with an optional outline. Each entry is built in its own try, so a bad entry is
     * dropped without a log and the rest still appear. The per-position value sep goes to
     * createEditText and BorderDrawable.create, differing between the first cell and the rest.
     */
    View createButtonsTable(JSONObject obj, final View.OnClickListener clickListener) throws Exception
    {
        JSONArray buttons = obj.getJSONArray("Buttons");
        int borderColor = obj.isNull("BorderColor") ? 0 : StyleGuide.stringToColor(obj.getString("BorderColor"), 0);
        boolean spacesOfFewPixels = obj.isNull("WithSpaces") ? false : stringToBoolean(obj.getString("WithSpaces"));
        boolean wideMargins = obj.isNull("WideMargins") ? false : stringToBoolean(obj.getString("WideMargins"));
        boolean removeMargins = obj.isNull("NoSideMargins") ? false : stringToBoolean(obj.getString("NoSideMargins"));
        boolean vertical = obj.isNull("Vertical") ? false : stringToBoolean(obj.getString("Vertical"));
        // Any non-null IconOnTop value, even NO, turns it on.
        boolean iconOnTop = obj.isNull("IconOnTop") ? false : true;
        boolean borderPartial = obj.isNull("BorderPartial") ? false : stringToBoolean(obj.getString("BorderPartial"));

        int margins = mControlsMargin;
        margins = wideMargins ? margins * 2 : margins;
        // NoSideMargins overrides WideMargins, giving 15 dp, 30 dp or 0.
        margins = removeMargins ? 0 : margins;

        final int borderC = borderColor;
        final int margin = margins;
        final float cornerRadius = StyleGuide.CORNER_RADIUS_SMALL * mScreenDensity;

        final Paint outline = new Paint();
        // With BorderPartial the outer outline is transparent and the cells draw their own inset
        // borders.
        outline.setColor(borderPartial ? 0 : borderC);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(1 * mScreenDensity);

        final Path clipPath = new Path();

        LinearLayout layout = new LinearLayout(getContext()) {
            @Override
            public void draw(Canvas canvas) {

                clipPath.reset();
                clipPath.addRoundRect(margin, 0, canvas.getWidth()-margin, canvas.getHeight(),
                        cornerRadius,
                        cornerRadius,
                        Path.Direction.CW);
                clipPath.close();
                canvas.save();
                canvas.clipPath(clipPath);

                super.draw(canvas);
                canvas.restore();

                canvas.drawRoundRect(margin,0, canvas.getWidth()-margin, canvas.getHeight(),
                        cornerRadius,
                        cornerRadius,
                        outline);				

            }
        };

        layout.setOrientation(vertical? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        layout.setPadding(margins, 0, margins, 0);
        layout.setBackgroundColor(0);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Zero width with weight 33 on each cell shares the row equally, e.g. three buttons each
        // take a third.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        buttonParams.gravity = Gravity.CENTER;
        buttonParams.weight = 33;
        
        if (vertical) {
            buttonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            buttonParams.gravity = Gravity.CENTER;
            buttonParams.weight = 33;
        }
        
        for (int i=0; i < buttons.length(); i++)
        {
            int sep = buttons.length() > 1 && i > 0 ?
                (vertical ? 13 : 14) : 15;
            
            if (borderPartial) {
                sep = buttons.length() > 1 && i > 0 ?
                    (vertical ? 2 : 1) : 0;
            }
            
            try 
            {
                JSONObject currObj = buttons.getJSONObject(i);

                String type = currObj.getString("Type");
                View item = null;
                
                if (type.equalsIgnoreCase("TextField")) {
                    String text = !currObj.isNull("Text") ? buttons.getJSONObject(i).getString("Text") : "";
                    boolean editable = currObj.isNull("Editable") ? true : stringToBoolean(currObj.getString("Editable"));
                    // Placeholder and Tag are required for text fields.
                    String tag = currObj.getString("Placeholder");
                    String subTag = currObj.getString("Tag");
                    EditText edit = createEditText(tag, text, subTag, editable, sep);
                    edit.setGravity(Gravity.CENTER);
                    
                    HorizontalAlignment align = currObj.isNull("Align") ? HorizontalAlignment.ALIGN_TO_CENTER : stringToAlignment(currObj.getString("Align"));
                    edit.setTextAlignment(EditText.TEXT_ALIGNMENT_CENTER);
                    
                    LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(0, (int) (50 * mScreenDensity));
                    editParams.gravity = Gravity.CENTER;
                    editParams.weight = 33;
        
                    if (align == HorizontalAlignment.ALIGN_TO_LEFT) {
                        edit.setPadding(mTextMargin,0,mTextMargin,0);
                        edit.setGravity((StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
                        edit.setTextAlignment(EditText.TEXT_ALIGNMENT_GRAVITY);
                    }
                    
                    edit.setLayoutParams(editParams);
                    layout.addView(edit);
                } else {
                
                    String tag = currObj.isNull("Tag") ? "" : currObj.getString("Tag");
                    int bgColor = currObj.isNull("BgColor") ? 0 : stringToColor(currObj.getString("BgColor"));
                    int colorOfText = currObj.isNull("Color") ? 0 : stringToColor(currObj.getString("Color"));
                    // Icon tint defaults to the text color.
                    int iconColor = currObj.isNull("IconColor") ? colorOfText : stringToColor(currObj.getString("IconColor"));
                    boolean extraHigh = currObj.isNull("ExtraHigh") ? false : stringToBoolean(currObj.getString("ExtraHigh"));
                    boolean isIcon = type.equalsIgnoreCase("Icon");
                    View buttonView = null;

                    if (isIcon) {
                        buttonView = new ImageView(getContext());
                        ((ImageView)buttonView).setScaleType(ImageView.ScaleType.CENTER);
                        if (!currObj.isNull("Icon")) {
                            Drawable icon = getTintedDrawable(currObj.getString("Icon"), iconColor);
                            ((ImageView)buttonView).setImageDrawable(icon);
                        }
                        // Icon cells with text get wide side padding, icon-only cells a quarter
                        // margin; ExtraHigh adds a full margin vertically.
                        int side = !currObj.isNull("Text") ?  mControlsMargin*2 : mControlsMargin/4;
                        int ver = mControlsMargin/4;
                        ver = extraHigh ? ver+mControlsMargin : ver;
                        buttonView.setPadding(side, ver, side, ver);
                    } else {
                        Button button = new Button(getContext());

                        if (!currObj.isNull("Icon")) {
                            Drawable icon = getTintedDrawable(currObj.getString("Icon"), iconColor);

                            if (!iconOnTop) {
                                button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

                                if (StyleGuide.isRTLLanguage()) {
                                    button.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                                }

                                int side = !currObj.isNull("Text") ?  mControlsMargin*2 : mControlsMargin/4;
                                int ver = 0;
                                ver = extraHigh ? ver+mControlsMargin : ver;

                                if (vertical) {
                                    side /= 2;
                                    button.setCompoundDrawablePadding((int)(15 * mScreenDensity));
                                }

                                button.setPadding(side, ver, side, ver);
                                // Without text the icon moves on top, replacing the side placement
                                // set above.
                                if (currObj.isNull("Text")) {
                                    button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                                }
                            } else {

                                int padding = (int)(32 * mScreenDensity);
                                button.setCompoundDrawablePadding((int)(10 * mScreenDensity));
                                button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                                button.setPadding((int)(10 * mScreenDensity),padding,(int)(10 * mScreenDensity),padding);

                            }
                        }
                            
                        button.setAllCaps(false);
                        if (!currObj.isNull("Text")) {
                            button.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize(currObj.getString("Text")), "", colorOfText));
                        }

                        int align = Gravity.LEFT;
                        if (StyleGuide.isRTLLanguage()) {
                            align = Gravity.RIGHT;
                        }
                        button.setGravity(vertical ? align | Gravity.CENTER_VERTICAL : Gravity.CENTER);
                        buttonView = button;
                    }

                    // With a border color the cell gets a BorderDrawable, with an optional 5 dp
                    // vertical inset and badge; otherwise a ripple over the plain BgColor.
                    if (borderC != 0) {
                        BorderDrawable drawable = BorderDrawable.create(getContext(), bgColor, borderC, sep);
                        if (borderPartial) {
                            drawable.inset(0, (int)(mScreenDensity * 5), 0, (int)(mScreenDensity * 5));
                        }

                        String badge = currObj.isNull("Badge") ? null : currObj.getString("Badge");	

                        if (badge != null) {
                            Drawable icon = getTintedDrawable(badge, 0);
                            drawable.addBadge(icon);
                        }

                        buttonView.setBackground(UIUtils.createRippleBackground(drawable));

                    } else {
                        buttonView.setBackground(UIUtils.createRippleColorBackground(bgColor));
                    }
                    
                    buttonView.setTextAlignment(EditText.TEXT_ALIGNMENT_GRAVITY);
                    buttonView.setLayoutParams(buttonParams);
                    buttonView.setTag(tag);
                    buttonView.setClickable(true);

                    // A Link opens in the system browser directly and never reaches the shared
                    // listener.
                    if (!currObj.isNull("Link")) {
                        final String url = currObj.getString("Link");
                        buttonView.setOnClickListener(new OnClickListener() 
                        {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Intent mine = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    getContext().startActivity(mine);
                                } catch (Exception e) {
                                    Log.d("devlog", e.toString());
                                }
                            }
                        });
                    } else {
                        buttonView.setOnClickListener(clickListener);
                    }

                    layout.addView(buttonView);

                    // WithSpaces replaces the ripple background set above with a 2 dp rounded fill
                    // and inserts a transparent half-margin spacer after every cell but the last.
                    if (spacesOfFewPixels) {
                        float[] outerRadii = new float[] { 2 * mScreenDensity, 2 * mScreenDensity, 2 * this.mScreenDensity, 2 * mScreenDensity,
                            2 * mScreenDensity, 2 * mScreenDensity, 2 * mScreenDensity, 2 * mScreenDensity };

                        RoundRectShape s = new RoundRectShape(outerRadii, null, null);
                        ShapeDrawable shape = new ShapeDrawable(s);
                        shape.getPaint().setColor(bgColor);
                        buttonView.setBackground(shape);

                        if (i < (buttons.length()-1)) {
                            LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(mControlsMargin / 2, LayoutParams.MATCH_PARENT);
                            sepParams.gravity = Gravity.CENTER;
                            sepParams.weight = 1;
                            View sepView = new View(getContext());
                            sepView.setBackgroundColor(0);
                            sepView.setLayoutParams(sepParams);
                            layout.addView(sepView);
                        }
                    }
                }
                
            } 
            catch (Exception e) 
            {
            }
        }

        return layout;
    }

    /**
     * Card frame holding its own "Frame" item array, drawn as a rounded fill with optional shadow
     * and outline, with children clipped to the rounded shape. An optional Title adds a centered
     * heading, and Collapsible YES makes that heading toggle the other children, remembered in
     * mFieldState by Tag. Nested items get white as their container color.
     */
    View createFrame(JSONObject obj, final View.OnClickListener clickListener) throws Exception
    {
        final int margins = mControlsMargin;
        final int marginT = (int) (1 * mScreenDensity);
        final int marginB = (int) (3 * mScreenDensity);
        final float cornerRadius = StyleGuide.CORNER_RADIUS_SMALL * mScreenDensity;

        int bgColorOfFrame = obj.isNull("BgColor") ? Color.WHITE : stringToColor(obj.getString("BgColor"));
        int frameColor = obj.isNull("FrameColor") ? 0 : stringToColor(obj.getString("FrameColor"));

        final Paint bgPaint = new Paint();
        bgPaint.setColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        bgPaint.setStyle(Paint.Style.FILL);

        final Paint bgFrame = new Paint();
        bgFrame.setColor(bgColorOfFrame);
        bgFrame.setStyle(Paint.Style.FILL);

        // Shadow defaults to YES; without it the fill around the card is transparent.
        boolean hasShadow = obj.isNull("Shadow") ? true : stringToBoolean(obj.getString("Shadow"));
        if (hasShadow) {
            bgFrame.setShadowLayer(1.5f * mScreenDensity, 0.0f, 0.75f * mScreenDensity, 0x3f000000);
        }
        else {
            bgPaint.setColor(0);
        }

        final Paint outline = new Paint();
        outline.setColor(frameColor);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(1 * mScreenDensity);

        final Path clipPath = new Path();

        LinearLayout layout = new LinearLayout(getContext()) {
            @Override
            public void draw(Canvas canvas) {
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), bgPaint);

                canvas.drawRoundRect(margins,marginT, canvas.getWidth() - margins, canvas.getHeight() - marginB,
                        cornerRadius,
                        cornerRadius,
                        bgFrame);

                canvas.drawRoundRect(margins,marginT, canvas.getWidth() - margins, canvas.getHeight() - marginB,
                        cornerRadius,
                        cornerRadius,
                        outline);

                clipPath.reset();
                clipPath.addRoundRect(margins,marginT, canvas.getWidth() - margins, canvas.getHeight() - marginB,
                        cornerRadius,
                        cornerRadius,
                        Path.Direction.CW);
                clipPath.close();
                canvas.save();
                canvas.clipPath(clipPath);

                super.draw(canvas);
                canvas.restore();
            }
        };

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(margins, marginT, margins, marginB);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);

        String tag = obj.isNull("Tag") ? "" : obj.getString("Tag");
        layout.setTag(tag);

        // optString gives "" for a missing Title, so no heading is added.
        String title = StringsLocalizer.localize(obj.optString("Title"));
        String collapsibleString = obj.optString("Collapsible");
        boolean collapsible = stringToBoolean(collapsibleString);

        if (!TextUtils.isEmpty(title)) {
            Label titleView = new Label(getContext());
            titleView.setStyle(StyleGuide.Style.H4);
            titleView.setColor(StyleGuide.COLOR.TITLE);
            titleView.setGravity(Gravity.CENTER);
            int padding = (int) Application.get().getResources().getDimension(R.dimen.default_margin);
            titleView.setPadding(padding, padding * 2, padding, padding * 2);
            titleView.setText(title);

            LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            titleView.setLayoutParams(titleLayout);

            layout.addView(titleView);

            if (collapsible) {

                JSONObject savedState = mFieldState.get(tag);
                // Frames start collapsed unless a saved state says otherwise.
                boolean startCollapsed = savedState == null || savedState.optBoolean("Collapsed", true);
                IconFactory.IconDrawable arrowDrawable = IconFactory.getIconDrawable(startCollapsed ? "action/arrow_down_mid" : "action/arrow_up_mid", StyleGuide.COLOR.TITLE);
                titleView.setTag(R.id.arrow, startCollapsed);

                if (StyleGuide.isRTLLanguage()) {
                    titleView.setCompoundDrawablesWithIntrinsicBounds(arrowDrawable, null,null,null);
                } else {
                    titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDrawable,null);
                }
                titleView.setCompoundDrawablePadding(padding);

                titleView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Inverts the stored flag: a collapsed frame expands and shows the up
                        // arrow.
                        boolean collapse = !(boolean)titleView.getTag(R.id.arrow);

                        IconFactory.IconDrawable arrowDrawable = IconFactory.getIconDrawable(collapse ? "action/arrow_down_mid" : "action/arrow_up_mid", StyleGuide.COLOR.TITLE);
                        if (StyleGuide.isRTLLanguage()) {
                            titleView.setCompoundDrawablesWithIntrinsicBounds(arrowDrawable, null,null,null);
                        } else {
                            titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDrawable,null);
                        }

                        titleView.setTag(R.id.arrow, collapse);

                        collapseFrame(layout, collapse);
                    }
                });
            }
        }

        JSONArray frame = obj.getJSONArray("Frame");
        for (int i = 0; i < frame.length(); i++)
        {
            View newView = createItem(frame.getJSONObject(i), Color.WHITE, clickListener);
            if (newView != null) {
                layout.addView(newView);
            }
        }

        // Software rendering lets the shadow layer on bgFrame appear.
        layout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        layout.setBackgroundColor(Color.WHITE);
        layout.setClipToOutline(true);
        layout.setClipChildren(true);

        // Applied after all children exist, since collapseFrame only changes children present at
        // call time.
        if (collapsible) {
            JSONObject state = mFieldState.get(tag);
            collapseFrame(layout, (state == null || state.optBoolean("Collapsed", true)));
        }

        String iconName = obj.optString("Icon");
        if (!TextUtils.isEmpty(iconName)) {
            return addTopIcon(layout, iconName);
        }

        return layout;
    }

    /**
     * Saves the state under the frame's tag, then hides or shows every child except the first with
     * an animated bounds change. The first child is the heading when the frame has a title, and
     * otherwise its first item.
     */
    private void collapseFrame(LinearLayout frame, boolean collapse) {
        String tag = (String) frame.getTag();
        try {
            JSONObject state = mFieldState.get(tag);
            if (state == null) {
                state = new JSONObject();
            }
            state.put("Collapsed", collapse);
            mFieldState.put(tag, state);
        } catch (JSONException e) {
            Log.w(NataliTaliMemo.class.getSimpleName(), "Unable to save frame state: " + e.getMessage());
        }

        int visibility = collapse ? View.GONE : View.VISIBLE;
        int last = frame.getChildCount();
        TransitionManager.beginDelayedTransition(frame, new ChangeBounds());
        for (int i = 1; i < last; i++) {
            View v = frame.getChildAt(i);
            v.setVisibility(visibility);
        }
    }

    /**
     * Inflates the floating icon layout using this view only for layout params, puts the frame
     * inside its container, and sets the icon only when the name resolves to a resource id above
     * 0.
     */
    private View addTopIcon(View view, String iconName) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ViewGroup floatingIconContainer = (ViewGroup) inflater.inflate( R.layout.floating_top_icon, this, false);
        ImageView iconView = (ImageView) floatingIconContainer.findViewById(R.id.icon);
        int iconResId = AssetsUtils.getDrawableIdFromName(iconName);
        if (iconResId > 0) {
            iconView.setImageResource(iconResId);
        }
        ViewGroup content = (ViewGroup)floatingIconContainer.findViewById(R.id.container);
        content.addView(view);
        return floatingIconContainer;
    }

    /**
     * One row of equal-weight text buttons, one per string; makeMargins adds 90 dp on both sides.
     */
    View createTable(ArrayList<String> texts, HorizontalAlignment align, boolean makeMargins)
    {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        txtParams.gravity = StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT;

        if (makeMargins)
            layout.setPadding((int)(90 * mScreenDensity), 0, (int)(90 * mScreenDensity), 0);

        txtParams.weight = 33;

        for (int i=0; i < texts.size(); i++)
        {
            int padding = mControlsMargin;
            String text = StringsLocalizer.Localize(texts.get(i));
            Button txt = new Button(getContext());
            txt.setAllCaps(false);
            txt.setPadding(padding, 0, padding, padding);
            txt.setBackgroundColor(0);
            txt.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize(text)));
            txt.setLayoutParams(txtParams);
            txt.setGravity(Gravity.CENTER_VERTICAL);
            if (align == HorizontalAlignment.ALIGN_TO_CENTER) {
                txt.setGravity(Gravity.CENTER);
            } else {
                txt.setGravity((StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT));	
            }			
            layout.addView(txt);
        }

        return layout;
    }

    /**
     * Row with an optional icon, a message filling the space and a bold primary-colored action at
     * the trailing edge; both texts report taps with the same tag. alignText, fed from ExtraHigh
     * by createItem, picks 10 dp or 1 dp vertical padding.
     */
    View createTwoComponentsButton(String icon, String rawPlaceholder, int colorOfText, String tag, String style, String action,
            boolean alignText, boolean extraSideMargins, View.OnClickListener listener)
    {
        int padding = (int) (10 * mScreenDensity);

        if (!alignText)
            padding = (int) (1 * mScreenDensity);

        int sideMargin = extraSideMargins ? mControlsMargin * 2 : mControlsMargin;

        RelativeLayout layout = new RelativeLayout(getContext());
        layout.setPadding(sideMargin, padding, sideMargin, padding);

        if(icon != null) {

            try {
                Drawable iconDrawable = getTintedDrawable(icon, StyleGuide.COLOR.PRIMARY);

                int width = Math.max(iconDrawable.getMinimumWidth(), (int)(30 * mScreenDensity));

                RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(mControlsMargin*2 + width, LayoutParams.MATCH_PARENT);
                iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                ImageView iconImageView = new ImageView(getContext());
                iconImageView.setImageDrawable(iconDrawable);
                iconImageView.setScaleType(ImageView.ScaleType.CENTER);
                iconImageView.setLayoutParams(iconParams);
                layout.addView(iconImageView);

            } catch (Exception e){
                // continue without icon
            }
        }

        rawPlaceholder = StringsLocalizer.Localize(rawPlaceholder);
        action = StringsLocalizer.Localize(action);
        if (rawPlaceholder.endsWith(".")) {
            rawPlaceholder = rawPlaceholder.substring(0,rawPlaceholder.length() - 1); //getting rid of last period
        }
        RelativeLayout.LayoutParams alertParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        RelativeLayout.LayoutParams actionParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        actionParams.addRule(StyleGuide.isRTLLanguage() ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);

        Button alertTxt = new Button(getContext());
        alertTxt.setAllCaps(false);
        alertTxt.setBackgroundColor(0);
        alertTxt.setPadding(StyleGuide.isRTLLanguage() ? mControlsMargin : 0, 0, StyleGuide.isRTLLanguage() ? 0 : mControlsMargin, 0);
        alertTxt.setText(StyleGuide.formatString(getContext(), rawPlaceholder, style, colorOfText));
        alertTxt.setLayoutParams(alertParams);
        alertTxt.setGravity(Gravity.CENTER_VERTICAL);

        if (StyleGuide.isRTLLanguage()) {
            alertTxt.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }

        layout.addView(alertTxt);

        Button actionTxt = new Button(getContext());
        actionTxt.setAllCaps(false);
        actionTxt.setBackgroundColor(0);
        actionTxt.setPadding(0, 0, 0, 0);
        actionTxt.setText(StyleGuide.formatString(getContext(), action, "b", StyleGuide.COLOR.PRIMARY));
        actionTxt.setLayoutParams(actionParams);

        actionTxt.setGravity(Gravity.CENTER_VERTICAL | (StyleGuide.isRTLLanguage() ? Gravity.LEFT : Gravity.RIGHT));

        layout.addView(actionTxt);

        // The action needs an id before the message can be placed beside it.
        actionTxt.setId(View.generateViewId());
        alertParams.addRule(StyleGuide.isRTLLanguage() ? RelativeLayout.RIGHT_OF : RelativeLayout.LEFT_OF, actionTxt.getId()); // beside the action button
        actionParams.addRule(RelativeLayout.ALIGN_TOP, alertTxt.getId());
        actionParams.addRule(RelativeLayout.ALIGN_BOTTOM, alertTxt.getId());

        actionTxt.setTag(tag);
        actionTxt.setClickable(true);
        actionTxt.setOnClickListener(listener);

        alertTxt.setTag(tag);
        alertTxt.setClickable(true);
        alertTxt.setOnClickListener(listener);

        return layout;
    }

    /**
     * Returns a new bitmap keeping only the pixels inside a centered circle of radius width/2: the
     * circle is drawn first, then SRC_IN keeps the source bitmap only where the circle is opaque.
     * Both callers pass square bitmaps.
     */
    static Bitmap getclip(Bitmap bmp)
    {
        Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(bmp.getWidth()/2, bmp.getHeight()/2, bmp.getWidth()/2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, rect, rect, paint);

        return output;
    }

    /**
     * Builds the general row button: text with an optional icon placed by the flags, a web image
     * replacing the icon, an arrow and a corner badge. The row carries the tag and listener while
     * the inner text is not clickable. Any exception is logged and returns null.
     */
    View createGeneralButton(String icon, final String webImage, String rawPlaceholder, HorizontalAlignment align, String tag, int iconColor_param, int colorOfText, String style,
            boolean inverseColors, boolean addMargins, boolean extraSideMargins, boolean IconOnRight, boolean iconOnTop, String badgeIcon, boolean isArrow, View.OnClickListener clickListener)
    {
        try 
        {   
            // ExtraHigh adds the small padding dimension above and below.
            int margin = addMargins ? (int) getContext().getResources().getDimension(R.dimen.padding_small) : 0;
            int iconColor = iconColor_param;

            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);

            layout.setBackgroundColor(inverseColors ? StyleGuide.COLOR.PRIMARY : 0);
            layout.setPadding(0, margin, 0, margin);
            layout.setHorizontalGravity(Gravity.RIGHT);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            textParams.gravity = Gravity.CENTER;

            String text = StringsLocalizer.Localize(rawPlaceholder);
            int side = extraSideMargins ? mControlsMargin * 2 : mControlsMargin;

            Button txt = new Button(getContext());
            txt.setAllCaps(false);

            txt.setPadding(StyleGuide.isRTLLanguage() ? side : 0, 0, StyleGuide.isRTLLanguage() ? 0 : side, 0);
            txt.setBackgroundColor(0);

            int color = inverseColors ? Color.WHITE : colorOfText;

            // a case we have here:  <a>שלח לי קוד אימות<br><Link>שנה מספר טלפון</Link>
            // we should not change color to link
            if (text.contains("<a>")) {
                color = 0;
            }

            txt.setText(StyleGuide.formatString(getContext(), text, style, color));
            txt.setLayoutParams(textParams);
            txt.setGravity(align == HorizontalAlignment.ALIGN_TO_LEFT ? Gravity.CENTER_VERTICAL : Gravity.CENTER);

            if (align == HorizontalAlignment.ALIGN_TO_LEFT && StyleGuide.isRTLLanguage()) {
                txt.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
            txt.setTextAlignment(EditText.TEXT_ALIGNMENT_GRAVITY);

            // Non-centered text gets a separate icon view of at least 30 dp plus margins at the
            // leading side.
            if (icon != null && !IconOnRight && !iconOnTop && align != HorizontalAlignment.ALIGN_TO_CENTER) {
                Drawable iconDraw = getTintedDrawable(icon, iconColor == 0 ? (inverseColors ? Color.WHITE : StyleGuide.COLOR.PRIMARY) : iconColor);

                final int iconSize = Math.max(iconDraw.getMinimumWidth(), (int)(30 * mScreenDensity));
                int width = iconSize + mControlsMargin * 2;

                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
                final ImageView iconImageView = new ImageView(getContext());
                iconImageView.setImageDrawable(iconDraw);
                iconImageView.setScaleType(ImageView.ScaleType.CENTER);
                iconImageView.setLayoutParams(iconParams);

                if (StyleGuide.isRTLLanguage()) {
                    textParams.weight = 1;
                    layout.addView(txt);
                    layout.addView(iconImageView);
                } else {
                    layout.addView(iconImageView);
                    layout.addView(txt);
                }
                final Handler handler = new Handler();

                // The web image is downloaded, scaled to the icon size and clipped round, then
                // replaces the icon once loaded.
                if(webImage!= null && webImage.length() > 0) {
                    Runnable r = new Runnable() {
                        public void run() {
                            try {
                                InputStream in = new URL(webImage).openStream();
                                Bitmap bmp;
                                try {
                                    bmp = BitmapFactory.decodeStream(in);
                                } finally {
                                    in.close();
                                }
                                final Bitmap webBmpClipped = NataliTaliMemo.getclip(Bitmap.createScaledBitmap(bmp, iconSize, iconSize, true));
                                handler.post(new Runnable() {
                                    public void run() {
                                        iconImageView.setImageBitmap(webBmpClipped);
                                    }
                                });
                            } catch (Exception e) {
                                Log.e("Error", e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    };
                    new Thread(r).start();
                }


            } else {
                // Without that icon view the row gets side padding instead.
                layout.setPadding(mControlsMargin, margin, mControlsMargin, margin);
                layout.addView(txt);
            }

            //calc icon position
            boolean isCenter = text.contains("<br");
            // Centered text places the icon itself: with a line break, a transparent copy on the
            // other side balances the visible one so the text stays centered; without one, the
            // icon is inlined as an ImageSpan before the text.
            if (icon != null && !IconOnRight && !iconOnTop && align == HorizontalAlignment.ALIGN_TO_CENTER) {
                if (isCenter) {
                    Drawable iconDrawable = getTintedDrawable(icon, iconColor == 0 ? (inverseColors ? Color.WHITE : StyleGuide.COLOR.PRIMARY) : iconColor);
                    Drawable iconDrawable2 = getTintedDrawable(icon, 0);
                    iconDrawable2.setAlpha(0);

                    txt.setPadding(0,0,0,0);
                    txt.setCompoundDrawablePadding(mControlsMargin);
                    if (StyleGuide.isRTLLanguage()) {
                        txt.setCompoundDrawablesWithIntrinsicBounds(iconDrawable2, null, iconDrawable, null);
                    } else {
                        txt.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, iconDrawable2, null);
                    }
                } else {
                    layout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

                    Drawable iconDrawable = getTintedDrawable(icon, StyleGuide.COLOR.PRIMARY);

                    SpannableString span = new SpannableString("abc  ");
                    span.setSpan(new ImageSpan(iconDrawable, ImageSpan.ALIGN_BASELINE), 0, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    txt.setText(TextUtils.concat(span, StyleGuide.formatString(getContext(), text, style, inverseColors ? Color.WHITE : colorOfText)));

                    layout.setPadding(mControlsMargin, (int) (5 * mScreenDensity), mControlsMargin, (int) (5 * mScreenDensity));
                }
            }

            txt.setClickable(false);

            layout.setTag(tag);
            layout.setClickable(true);
            layout.setOnClickListener(clickListener);

            final ColorStateList rippleColor = ColorStateList.valueOf(StyleGuide.COLOR.TOUCH_INDICATOR_DARK);
            // The previous background, primary or empty, becomes the ripple content, with a light
            // color drawable as its mask.
            RippleDrawable ripple = new RippleDrawable(rippleColor, layout.getBackground(), new ColorDrawable(StyleGuide.COLOR.BACKGROUND_LIGHT));
            layout.setBackground(ripple);

            // IconOnRight and IconOnTop need an Icon, since getTintedDrawable reads its name.
            if (IconOnRight || iconOnTop) {
                Drawable iconDraw = getTintedDrawable(icon, iconColor == 0 ? (inverseColors ? Color.WHITE : StyleGuide.COLOR.PRIMARY) : iconColor);
                txt.setPadding(0,0,0,0);

                if (IconOnRight) {

                    txt.setCompoundDrawablePadding(mControlsMargin);
                    if (StyleGuide.isRTLLanguage()) {
                        txt.setCompoundDrawablesWithIntrinsicBounds(iconDraw, null, null, null);
                    } else {
                        txt.setCompoundDrawablesWithIntrinsicBounds(null, null, iconDraw, null);
                    }
                } else {
                    txt.setGravity(Gravity.CENTER);
                    txt.setCompoundDrawablesWithIntrinsicBounds(null, iconDraw, null, null);
                    txt.setCompoundDrawablePadding((int)(8.0 * mScreenDensity));
                }
            }

            // The arrow replaces any compound icon set above.
            if (isArrow) {
                txt.setCompoundDrawablePadding(0);
                if (icon == null)
                    txt.setPadding(0, 0, 0, 0);

                if (StyleGuide.isRTLLanguage()) {
                    txt.setCompoundDrawablesWithIntrinsicBounds(getTintedDrawable("action/arrow_left", inverseColors ? Color.WHITE : StyleGuide.COLOR.PRIMARY), null, null, null);
                } else {
                    txt.setCompoundDrawablesWithIntrinsicBounds(null, null, getTintedDrawable("action/arrow_right", inverseColors ? Color.WHITE : StyleGuide.COLOR.PRIMARY), null);
                }
            }

            // Badged buttons return the wrapping frame here, before the empty-tag and elevation
            // steps below.
            if (badgeIcon != null) {
                FrameLayout frame = new FrameLayout(getContext());

                ImageView iconImageView = new ImageView(getContext());
                Drawable iconDraw = getTintedDrawable(badgeIcon, 0);
                iconImageView.setImageDrawable(iconDraw);
                iconImageView.setPadding(0, (int) (-2 * mScreenDensity), (int) (-2 * mScreenDensity), 0);
                iconImageView.setScaleType(ImageView.ScaleType.CENTER);
                iconImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.RIGHT | Gravity.TOP));

                frame.addView(layout);
                frame.addView(iconImageView);

                if (StyleGuide.isRTLLanguage()) {
                    ((IconFactory.IconDrawable)iconDraw).setFlipHorz(true);
                    iconImageView.setPadding((int)(-2 * this.mScreenDensity), (int)(-2 * mScreenDensity), 0, 0);
                    iconImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                Gravity.LEFT | Gravity.TOP));
                }

                return frame;
            }

            // An empty tag keeps the ripple but ignores taps.
            if (tag.length() == 0) {
                layout.setClickable(false);
            }

            layout.setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.BUTTON_RAISED,getContext()));

            return layout;
        } 
        catch (Exception e) 
        {
            Log.d("devlog", e.toString());
            return null;
        }
    }

    /**
     * Read-only row: a leading icon square, a tappable text and, when text is set, a trailing
     * clear icon, followed by a 10 dp separator with its line at the top. styleStr is the icon
     * name. With text the label sits between the two icons; without, it shows the placeholder and
     * stretches to the trailing edge.
     */
    View createStaticTextField(String styleStr, String leftPlaceholder, String text, String tagHeader, String tagClear, View.OnClickListener clickListener)
    {
        try
        {
            RelativeLayout layout = new RelativeLayout(getContext());
            layout.setBackgroundColor(Color.WHITE);
            layout.setPadding(0, 0, 0, 0);

            int textPadding = mControlsMargin;

            Drawable iconDrawable = getTintedDrawable(styleStr, StyleGuide.COLOR.ELEMENT);

            int width = Math.max(iconDrawable.getMinimumWidth(), (int)(40 * mScreenDensity));

            RelativeLayout.LayoutParams textIconParams = new RelativeLayout.LayoutParams(textPadding*2 + width, textPadding*2 + width);
            textIconParams.addRule(StyleGuide.isRTLLanguage() ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
            textIconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            ImageView iconImageView = new ImageView(getContext());
            iconImageView.setPadding(0, 0, 0, 0);
            iconImageView.setImageDrawable(iconDrawable);
            iconImageView.setScaleType(ImageView.ScaleType.CENTER);
            iconImageView.setLayoutParams(textIconParams);
            layout.addView(iconImageView);

            iconImageView.setId(View.generateViewId());

            leftPlaceholder = StringsLocalizer.Localize(leftPlaceholder);
            Button txt = new Button(getContext());
            txt.setAllCaps(false);
            txt.setPadding((StyleGuide.isRTLLanguage() ? textPadding : 0), 0, (StyleGuide.isRTLLanguage() ? 0 : textPadding), 0);
            txt.setBackgroundColor(0);
            txt.setGravity(Gravity.CENTER_VERTICAL | (StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT));
            txt.setTextAlignment(EditText.TEXT_ALIGNMENT_GRAVITY);
            layout.addView(txt);

            txt.setTag(tagHeader);
            txt.setClickable(true);
            txt.setOnClickListener(clickListener);

            RelativeLayout.LayoutParams actionParams = new RelativeLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionParams.addRule(StyleGuide.isRTLLanguage() ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, iconImageView.getId());
            actionParams.addRule(RelativeLayout.CENTER_VERTICAL);

            if (text != null && text.length() != 0) {
                Drawable checkBox = getTintedDrawable("item/field/cancel", StyleGuide.COLOR.ELEMENT);

                int width2 = Math.max(checkBox.getMinimumWidth(), (int)(30 * mScreenDensity));
                textPadding = mControlsMargin;
                RelativeLayout.LayoutParams textCheckParams = new RelativeLayout.LayoutParams(textPadding*2 + width2, textPadding*2 + width2);
                textCheckParams.addRule(StyleGuide.isRTLLanguage() ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
                textCheckParams.addRule(RelativeLayout.CENTER_VERTICAL);
                ImageView imageView = new ImageView(getContext());
                imageView.setImageDrawable(checkBox);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setLayoutParams(textCheckParams);
                imageView.setId(View.generateViewId());
                layout.addView(imageView);

                imageView.setClickable(true);
                imageView.setTag(tagClear);
                imageView.setOnClickListener(clickListener);

                actionParams.addRule(StyleGuide.isRTLLanguage() ? RelativeLayout.RIGHT_OF : RelativeLayout.LEFT_OF, imageView.getId());

                // INVISIBLE keeps the clear icon's space so the text does not shift.
                if (tagClear.equalsIgnoreCase(""))
                    imageView.setVisibility(View.INVISIBLE);

                txt.setText(StyleGuide.formatString(getContext(), text, "", StyleGuide.COLOR.TEXT_ACCENT));
            } else {
                actionParams.addRule(StyleGuide.isRTLLanguage() ? RelativeLayout.ALIGN_PARENT_LEFT  : RelativeLayout.ALIGN_PARENT_RIGHT);
                txt.setText(StyleGuide.formatString(getContext(), leftPlaceholder, "", StyleGuide.COLOR.ELEMENT));
            }
            txt.setLayoutParams(actionParams);

            LinearLayout ln = new LinearLayout(getContext());
            ln.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(headerParams);

            SeperatorView view = new SeperatorView(getContext(), true, false, 0);
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (10 * mScreenDensity)));

            ln.addView(layout);
            ln.addView(view);

            return ln;
        }
        catch(Exception e)
        {
            Log.d("devlog", e.toString());
            return null;
        }
    }

    /**
     * For externally added views.
     * Places the view at the end of the scroller or at its start, depending on atEnd.
     */
    public void addCustomView(View customView, boolean addMargins, boolean addBottomMargin, int height, boolean atEnd)
    {
        addCustomView(customView, addMargins, addBottomMargin, height, atEnd, false);
    }

    public void setOnScrollListener(View.OnScrollChangeListener listener) {
        // Only on API 23 and later, and only once the scroller exists.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mScrollView != null) {
            mScrollView.setOnScrollChangeListener(listener);
        }
    }

    public int getViewScrollY() {
        return (mScrollView != null ? mScrollView.getScrollY() : 0);
    }
    
    /**
     * Stored for later refreshes and applied now, keeping the scroller's vertical padding.
     */
    public void setScrollViewHorzPadding(int horzPadding) {
        mScrollViewHorzPadding = horzPadding;
        if (mScrollView != null) {
            mScrollView.setPadding(horzPadding, mScrollView.getPaddingTop(), horzPadding, mScrollView.getPaddingBottom());
        }
    }

    /**
     * For externally added views.
     * Places the view at the end of the scroller or at its start, depending on atEnd.
     */
    public void addCustomView(View customView, boolean addMargins, boolean addBottomMargin, int height, boolean atEnd, boolean addSeparator)
    {
        // height is in pixels and is not scaled by density.
        if (addMargins)
            customView.setPadding(mControlsMargin,0,mControlsMargin,0);

        customView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        // Lets onLayout keep the scroll offset when header sizes move the scroller.
        mApplyStrangeScrollFix = true;

        if (atEnd)
        {
            mTableView.addView(customView);	
        }
        else 
        {	
            // Inserting the margin at index 0 after the view places it above the view.
            mTableView.addView(customView, 0);

            if (addBottomMargin) {
                View margin;
                margin = new View(getContext());
                margin.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mControlsMargin));
                mTableView.addView(margin, 0);
            }
        }

        // The separator is always appended at the end, even when the view went to the start.
        if (addSeparator) {
            SeperatorView view = new SeperatorView(getContext(), true, false, 0);
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (10 * mScreenDensity)));
            mTableView.addView(view);
        }
    }

    /**
     * Adds a 56 dp bar pinned to the top with close at the left and save at the right, reporting
     * "CLOSE" and "SAVE" through closeHandler. isDark picks the primary background with white
     * content, otherwise the light background with a bottom separator line. The scroller's params
     * become full size here, and onLayout then moves its top below the bar.
     */
    private void addTitleBar(String rawPlaceholder, boolean isDark, boolean showCloseIcon, boolean showSaveIcon, boolean alignLeft, final View.OnClickListener closeHandler)
    {
        try
        {
            FrameLayout frame = new FrameLayout(getContext());

            int headerHeight = UIUtils.dpToPxi(56.0f, getContext());
            Drawable icon;
            ImageView iconView;
            mHasToolbar = true;
            mToolbarColor = isDark ? StyleGuide.COLOR.PRIMARY : StyleGuide.COLOR.BACKGROUND_LIGHT;
            frame.setBackgroundColor(mToolbarColor);
            frame.setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.APP_BAR,getContext()));

            FrameLayout.LayoutParams txtFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

            if (showCloseIcon) {

                icon = getTintedDrawable("item/controllers/close", isDark ? Color.WHITE : StyleGuide.COLOR.TITLE);

                int width = Math.max(icon.getMinimumWidth(), (int) (30 * mScreenDensity)) + mControlsMargin * 2;

                FrameLayout.LayoutParams iconFrameParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT);
                iconView = new ImageView(getContext());
                iconView.setPadding(0,0,0,0);
                iconView.setImageDrawable(icon);
                iconView.setScaleType(ImageView.ScaleType.CENTER);
                iconView.setLayoutParams(iconFrameParams);
                frame.addView(iconView);

                iconView.setTag("CLOSE");
                iconView.setClickable(true);
                iconView.setOnClickListener(closeHandler);
            }

            if (showSaveIcon)
            {
                icon = getTintedDrawable("navigation/top_bar/done_stroke", isDark ? Color.WHITE : StyleGuide.COLOR.TITLE);
                int width = Math.max(icon.getMinimumWidth(), (int) (30 * mScreenDensity)) + mControlsMargin * 2;

                FrameLayout.LayoutParams iconFrameParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
                iconView = new ImageView(getContext());
                iconView.setPadding(0, 0, 0, 0);
                iconView.setImageDrawable(icon);
                iconView.setScaleType(ImageView.ScaleType.CENTER);
                iconView.setLayoutParams(iconFrameParams);
                frame.addView(iconView);

                iconView.setTag("SAVE");
                iconView.setClickable(true);
                iconView.setOnClickListener(closeHandler);
            }

            String text = StringsLocalizer.Localize(rawPlaceholder);
            Button txtView = new Button(getContext());
            txtView.setAllCaps(false);
            txtView.setPadding(0, 0, 0, 0);
            txtView.setBackgroundColor(0);

            int padding = (int) (5 * mScreenDensity);

            // 60 dp keeps the centered title clear of the icons.
            if (showCloseIcon || showSaveIcon)
                padding = (int) (60 * mScreenDensity);

            txtView.setPadding(padding, 0, padding, 0);

            txtView.setSingleLine();
            SpannableString spannable = new SpannableString(text);
            StyleGuide.Style.SCREEN_TITLE.apply(spannable, isDark ? Color.WHITE : StyleGuide.COLOR.TITLE);
            txtView.setText(spannable);
            txtView.setLayoutParams(txtFrameParams);
            txtView.setGravity(Gravity.CENTER);
            txtView.setTextAlignment(EditText.TEXT_ALIGNMENT_GRAVITY);
            txtView.setClickable(false);

            // Left alignment applies only without a close icon, which would occupy that side.
            if (alignLeft && !showCloseIcon) {
                txtView.setPadding((int)(15*mScreenDensity),(int)(24*mScreenDensity),padding, 0);
                txtView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                txtView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT));
            }   

            // Index 0 draws the title beneath the icon views.
            frame.addView(txtView,0);
            
            if (!isDark) {
                View bottomLine = new View(getContext());
                bottomLine.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, (int)(1 * mScreenDensity),
                        android.view.Gravity.BOTTOM));
                bottomLine.setBackgroundColor(StyleGuide.COLOR.SEPARATOR);
                frame.addView(bottomLine);
            }
            
            frame.setId(View.generateViewId());

            RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
            frameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            frame.setLayoutParams(frameParams);

            RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mScrollView.setLayoutParams(scrollViewParams);

            mTitleView = frame;
            addView(frame);
        }
        catch(Exception e)
        {
            Log.d("devlog", e.toString());
        }
    }

    public int getToolbarColor() {
        return mToolbarColor;
    }

    public boolean hasToolbar() {
        return mHasToolbar;
    }

    /**
     * Posted so it runs after pending layout, when the full content height is known.
     */
    public void scrollToBottom() {
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    public void scrollToTop() {
        if (mScrollView == null) {
            return;
        }
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.scrollTo(0, 0);
            }
        });
    }

    /**
     * Searches only inside the scroller, not the title bar or the Top and Bottom strips.
     */
    public View findInnerViewWithTag(Object tag) {
        return mScrollView.findViewWithTag(tag);
    }

    void animateYTo(int ofsY)
    {
        return;
    }

    /**
     * T is inferred as an unchecked type at the call site, so the compiler asks for no throws
     * clause, while at run time the original Throwable, checked or not, is thrown unchanged.
     * Callers write throw rethrow(e) so flow analysis sees the method end there.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    /**
     * The constructor's listener calls doActionWithData with the sending instance; onAction passes
     * null for it and is reached only when code calls onAction directly.
     */
    public abstract static class OnActionListenerWithData implements OnActionListener {
        public abstract void doActionWithData(NataliTaliMemo natali, String action);

        @Override
        public void onAction(String action) {
            doActionWithData(null, action);
        }
    }

    /**
     * Receives the tag string of the tapped control, e.g. "CLOSE" from the title bar.
     */
    public interface OnActionListener
    {
        public abstract void onAction(String action);
    }

    /**
     * Escapes backslashes and double quotes for embedding in a JSON string, so a"b becomes a\"b. Null gives "".
     */
    static public String safeString(String str) 
    {
        if (str == null)
            return "";

        // Backslashes are doubled first so the backslashes added for quotes are not doubled again;
        // a backslash followed by a quote becomes three backslashes and a quote.
        return str.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Internal links need the context to be an AppCompatActivity; external ones use a plain
     * ACTION_VIEW intent.
     */
    private void openLink(final boolean isExternal, final String url) {
        if (isExternal) {
            Intent mine = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getContext().startActivity(mine);
        } else {
            WebViewController.showUrl((AppCompatActivity)getContext(), url);
        }
    }

    /**
     * Draws the bitmap stretched into the padded area, then a white stroke rectangle inset by half
     * the stroke width so the whole border stays inside. The border is 5 dp when withBorder is
     * true and zero width otherwise.
     */
    private static class BorderedImageView extends View
    {
        private Bitmap mBitmap;
        private Paint mBorderPaint = new Paint();
        private int mBorderWidth;

        public BorderedImageView(Context context, boolean withBorder) 
        {
            super(context);

            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setColor(Color.WHITE);
            mBorderWidth = (int) (5.0f * getResources().getDisplayMetrics().density);

            if (!withBorder)
                mBorderWidth = 0;

            mBorderPaint.setStrokeWidth(mBorderWidth);
        }

        public void setBitmap(Bitmap bmp)
        {
            mBitmap = bmp;
        }

        @Override
        protected void onDraw(Canvas canvas) 
        {
            if (mBitmap != null)
                canvas.drawBitmap(mBitmap, null, new RectF(this.getPaddingLeft(), 
                        this.getPaddingTop(), 
                        this.getWidth() - this.getPaddingRight(), 
                        this.getHeight() - this.getPaddingBottom()),
                    null);

            canvas.drawRect(this.getPaddingLeft() + mBorderWidth / 2, 
                    this.getPaddingTop() + mBorderWidth / 2, 
                    this.getWidth() - this.getPaddingRight() - mBorderWidth / 2, 
                    this.getHeight() - this.getPaddingBottom() - mBorderWidth / 2, 
                    mBorderPaint);
        }
    }
    
    // a horizontal line, optionally short or dashed
    private static class SeperatorView extends View
    {
        private Paint mBorderPaint;
        private boolean mLineOnTop = false;
        private boolean mSmall = false;
        
        /**
         * A color of 0 falls back to the separator style color; lineAtTop draws at y 0, otherwise
         * the line is drawn at half height.
         */
        public SeperatorView(Context context, boolean lineAtTop, boolean small, int color) 
        {
            super(context);
            
            if (color == 0)
                color = StyleGuide.COLOR.SEPARATOR;

            mLineOnTop = lineAtTop;
            mSmall = small;
            mBorderPaint = new Paint();
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setColor(color);
            mBorderPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 1.0f);
        }

        public void setDashed(boolean dashed)
        {
            // Dashes of 10 px drawn and 10 px skipped, not scaled by density.
            if (dashed)
                mBorderPaint.setPathEffect(
                        new DashPathEffect(new float[]{10, 10}, 0));
            else
                mBorderPaint.setPathEffect(null);
        }
        
        @Override
        protected void onDraw(Canvas canvas) 
        {
            final int h = mLineOnTop ? 0 : getHeight() / 2;  
            
            // Small lines cover the middle third, from 33% to 66% of the width, ignoring padding.
            if (mSmall) {
                canvas.drawLine(
                        (int) (getWidth() * 0.33), h,
                        (int) (getWidth() * 0.66), h,
                        mBorderPaint);
            } else {
                canvas.drawLine(getPaddingLeft(), h,
                                getWidth() - getPaddingRight(), h,
                                mBorderPaint);
            }
        }
    }

    /**
     * Editor that checks its screen position when tapped, resets focus state when the back key
     * closes the keyboard, and in OTP mode keeps the cursor at the end.
     */
    private class EditTextBackEvent extends EditText 
    {
        private boolean mOTPMode;

        public EditTextBackEvent(Context context)
        {
            super(context);
        }

        public void setOTPMode()
        {
            mOTPMode = true;
        }

        /**
         * Estimates the editor's bottom as its window y without translation plus 50 dp and
         * compares it with the root's middle, e.g. root 2000 and y 1400 at density 3 give 1000 −
         * 1550 = −550; only negative offsets go to animateYTo.
         */
        public void makeSureEditTextIsVisible()
        {
            Rect r = new Rect();
            int locations[] = new int[2];
            int rootViewHeight = this.getRootView().getHeight();
            this.getLocationInWindow(locations);
            int height = locations[1]- (int)this.getTranslationY();

            height += (int) (50 * mScreenDensity);

            int potentialOfsY = (rootViewHeight / 2) - height; 

            if (potentialOfsY < 0)
                animateYTo(potentialOfsY);
        }        

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            if (event.getAction() == android.view.MotionEvent.ACTION_UP) 
            {
                mBlockAnim = false;
                makeSureEditTextIsVisible();
            }

            return super.onTouchEvent(event);
        }        

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) 
        {
            // Posted so afterKeyboardHide runs after the back key has been handled and the
            // keyboard closes.
            if (event.getAction() ==  KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) 
            {
                new Handler().post(new Runnable()
                {
                    public void run() 
                    {
                        afterKeyboardHide();
                    }
                });
            }
            return super.onKeyPreIme(keyCode, event);
        }

        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            // Keeps the cursor after the last character, which the OTP watcher relies on so typed
            // digits append.
            if (mOTPMode) {
                setSelection(getText().length());
            }
        }

    }
    
    /**
     * Image span that gives its line the text's own font metrics and draws the drawable roughly
     * centered on the text rather than on the baseline. The drawable must have bounds set, as
     * getTintedDrawable does, since the width comes from them.
     */
    public class CenteredImageSpan extends ImageSpan {

        public CenteredImageSpan(final Drawable drawableRes) {
            super(drawableRes);
            mDrawableRef = drawableRes;
        }

        private Drawable mDrawableRef;

        @Override
        public int getSize(
                Paint paint,
                CharSequence text,
                int start,
                int end,
                Paint.FontMetricsInt fm) {
            Drawable d = mDrawableRef;
            Rect rect = d.getBounds();

            if (fm != null) {
                Paint.FontMetricsInt pfm = paint.getFontMetricsInt();

                fm.ascent = pfm.ascent;
                fm.descent = pfm.descent;

                fm.top = pfm.top;
                fm.bottom = pfm.bottom;
            }

            // Width is the bounds' right edge, e.g. a 36 px icon at 0,0 reserves 36 px.
            return rect.right;
        }

        @Override
        public void draw(
                Canvas canvas,
                CharSequence text,
                int start,
                int end,
                float x,
                int top,
                int y,
                int bottom,
                Paint paint) {
            Drawable d = mDrawableRef;
            canvas.save();
            int drawableHeight = d.getIntrinsicHeight();
            int fontHeight = paint.getFontMetricsInt().ascent;
            int fontHeightD = paint.getFontMetricsInt().descent;
            // Worked case: bottom 60, bounds bottom 36, icon height 36, ascent −40, descent 10
            // give 60 − 36 + (36 − 10 − 40) / 2 − 4 = 13.
            int transY = bottom - d.getBounds().bottom +
                         ((drawableHeight - fontHeightD + fontHeight) / 2)
                         + (int)(fontHeight * 0.1);
            canvas.translate(x, transY);
            d.draw(canvas);
            canvas.restore();
        }

    }

    /**
     * Type strings for createItem's deck and PIN items, matched case-insensitively.
     */
    public static class ViewTypes {
        private ViewTypes() {

        }

        public static final String CARDS_PAGER = "Deck";
        public static final String PIN_FIELD = "PINField";
    }
}
