/*
 * Holds the app's shared visual constants (typefaces, pixel sizes, colors, elevations, line
 * spacing) and turns strings written in a small tag markup into styled Spannables. The static
 * block runs initialize once to load the three fonts and convert dp sizes to pixels, then sets
 * TEXT_SCALE. Every Style reads TEXT_SCALE when it builds a span, so setSyetemFontScale affects
 * only text formatted afterwards. formatString rewrites break and tab markers, places icon
 * drawables, lets each tag pattern apply its Style over the whole match including the tags, adds
 * link, color and spacer spans, and finally deletes every remaining tag so the spans shrink onto
 * the visible text. COLOR and the initializer read resources through Application.get(), so that
 * call must return a ready context before this class or COLOR is first used.
 */
package com.dordanor.Views;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.ReplacementSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import com.dordanor.Application;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StyleGuide {
    /**
     * Multiplied by the system font scale in setSyetemFontScale to give TEXT_SCALE. At the default
     * scale a 13-unit style draws at 13 × 0.85 = 11.05 units, which CustomTypefaceSpan then
     * multiplies by the paint density.
     */
    private static final float BASE_TEXT_SCALE = 0.85f;
    /**
     * Patterns written with a greedy (.*) reach from the first opening tag to the last closing tag
     * of their kind, and formatString applies them once. The lazy (.*?) ones stop at the nearest
     * closing tag and are applied in a loop, once per occurrence. With DOTALL every pattern
     * matches across line breaks, which matters because <br> has already become a newline by the
     * time they run.
     */
    private static final Pattern PATTERN_H = Pattern.compile("<h>(.*)</h>", Pattern.DOTALL);
    private static final Pattern PATTERN_H2 = Pattern.compile("<h2>(.*)</h2>", Pattern.DOTALL);
    private static final Pattern PATTERN_H3 = Pattern.compile("<h3>(.*)</h3>", Pattern.DOTALL);
    private static final Pattern PATTERN_H4 = Pattern.compile("<h4>(.*)</h4>", Pattern.DOTALL);
    private static final Pattern PATTERN_H5 = Pattern.compile("<h5>(.*)</h5>", Pattern.DOTALL);
    private static final Pattern PATTERN_H6 = Pattern.compile("<h6>(.*)</h6>", Pattern.DOTALL);
    private static final Pattern PATTERN_SC = Pattern.compile("<sc>(.*)</sc>", Pattern.DOTALL);
    private static final Pattern PATTERN_S = Pattern.compile("<s>(.*)</s>", Pattern.DOTALL);
    private static final Pattern PATTERN_BS = Pattern.compile("<bs>(.*?)</bs>", Pattern.DOTALL);
    private static final Pattern PATTERN_F = Pattern.compile("<f>(.*)</f>", Pattern.DOTALL);
    public static final Pattern PATTERN_B = Pattern.compile("<b>(.*?)</b>", Pattern.DOTALL);
    private static final Pattern PATTERN_U = Pattern.compile("<u>(.*?)</u>", Pattern.DOTALL);
    private static final Pattern PATTERN_A = Pattern.compile("<a>(.*)</a>", Pattern.DOTALL);
    private static final Pattern PATTERN_R = Pattern.compile("<r>(.*?)</r>", Pattern.DOTALL);
    private static final Pattern PATTERN_GRAY = Pattern.compile("<g>(.*)</g>", Pattern.DOTALL);
    /**
     * formatString reads the address by position in the matched text rather than from group 1.
     */
    private static final Pattern PATTERN_LINK = Pattern.compile("<href=(.*)>(.*)</href>", Pattern.DOTALL);
    /**
     * Matches a self-closing icon tag such as "<icon=star/>" or "<icon=star />"; the lazy group
     * followed by \\s* keeps trailing spaces out of the icon name.
     */
    private static final Pattern PATTERN_ICON = Pattern.compile("<icon=(.+?)\\s*[/]>", Pattern.DOTALL);
    /**
     * Group 1 is the color name up to the first '>', which stringToColor looks up; group 2 is the
     * colored text.
     */
    private static final Pattern PATTERN_COLOR = Pattern.compile("<color=([^>]*)>(.*)</color>", Pattern.DOTALL);
    private static final Pattern PATTERN_SCREEN_TITLE = Pattern.compile("<screen_title>(.*)</screen_title>", Pattern.DOTALL);
    private static final Pattern PATTERN_ITEM = Pattern.compile("<item>(.*)</item>", Pattern.DOTALL);
    private static final Pattern PATTERN_REMARK = Pattern.compile("<remark>(.*)</remark>", Pattern.DOTALL);
    private static final Pattern PATTERN_REMARK_BOLD = Pattern.compile("<remark_bold>(.*)</remark_bold>", Pattern.DOTALL);
    private static final Pattern PATTERN_TAGS = Pattern.compile("(</.>|<.>)|<..>|</..>|<....>|</....>|<......_.....>|</......_.....>|</href>", Pattern.DOTALL);
    /**
     * Matches any run from '<' to the next '>', so the final pass in formatString strips
     * recognized tags, unknown tags and any other angle-bracketed text alike.
     */
    public static final Pattern PATTERN_TAG = Pattern.compile("<[^>]+>", Pattern.DOTALL);

    /**
     * A closing third-level heading tag that is not at the end of the text is turned into a small
     * spacer line by formatString.
     */
    private static final String H3_END = "</h3>";


    /**
     * Pixel values as floats, filled by initialize from dp constants; they hold 0 until initialize
     * has run.
     */
    public static final class SIZE {
        public static float STATUS_BAR;
        public static float NAVIGATION_BAR;
        public static float PADDING;
        public static float PADDING_EDGE;
    }

    /**
     * The same sizes as SIZE, rounded to whole pixels for APIs that take ints. PADDING_EDGE is
     * integer-halved, so an odd PADDING such as 33 gives 16.
     */
    public static final class SIZEI {
        public static int STATUS_BAR;
        public static int NAVIGATION_BAR;
        public static int PADDING;
        public static int PADDING_EDGE;
    }

    /**
     * Sizes in density-independent pixels, converted to pixels where used; initialize turns
     * EDGE_PADDING into SIZE.PADDING and SIZEI.PADDING.
     */
    public static final class SIZE_DP {
        public static final float EDGE_PADDING = 16f;
        public static final float CONTROLS_MARGIN = 15f;
        public static final float FLOATING_ACTION = 56f;
        public static final float FLOATING_ACTION_SMALL = 40f;
        public static final float SPACE_SUPER_SMALL = 2f;
        public static final float CORNER_RAD_BTN = 50f;
    }

    public static float CORNER_RADIUS_BIG = 15;
    public static float CORNER_RADIUS_SMALL = 8;

    /**
     * Loaded by initialize from the app's font resources and null until then. CustomTypefaceSpan
     * needs a non-null typeface when it updates a paint.
     */
    public static final class TYPEFACE {
        public static Typeface DEFAULT;
        public static Typeface DEFAULT_BOLD;
        public static Typeface DEFAULT_SEMI_BOLD;
    }

    /**
     * Line spacing in dp for each typeface, used by CustomTypefaceSpan's fallback when a span was
     * built with spacing 0; heavier weights get more room.
     */
    public static final class LINE_SPACING {
        public static final float DEFAULT = 5f;
        public static final float DEFAULT_BOLD = 7f;
        public static final float DEFAULT_SEMI_BOLD = 6f;
    }

    /**
     * Letter spacing in ems, passed to Paint.setLetterSpacing; FANCY tightens text by 2% of the
     * text size.
     */
    public static final class KERNING {
        public static final float DEFAULT = 0f;
        public static final float DEFAULT_BOLD = 0f;
        public static final float FANCY = (float) (-0.02);
    }

    /**
     * Color ints read from app resources when this class is first initialized, so they stay fixed
     * for the process. Their field names are what stringToColor resolves from <color=...> markup.
     */
    public static final class COLOR {
        public static final int TRANSPARENT = Color.TRANSPARENT;
        public static final int WHITE = Color.WHITE;

        public static final int PRIMARY = getColor(R.color.primary);
        public static final int BACKGROUND_LIGHT = getColor(R.color.background_light);
        public static final int BACKGROUND_DARK = getColor(R.color.background_dark);
        public static final int TITLE = getColor(R.color.title);
        public static final int TEXT_BODY = getColor(R.color.text_body);
        public static final int TEXT_SECONDARY = getColor(R.color.text_secondary);
        public static final int TEXT_ACCENT = getColor(R.color.text_accent);
        public static final int ELEMENT = getColor(R.color.elements);
        public static final int SEPARATOR = getColor(R.color.separator);
        /**
         * Alias of SEPARATOR, so markup can name either spelling.
         */
        public static final int SEPERATOR = SEPARATOR;
        public static final int BLACK_TRANSPARENT = getColor(R.color.black_transparent);
        public static final int BACKGROUND_TRANSPARENT = getColor(R.color.background_transparent);
        public static final int POPUP_BACKGROUND = getColor(R.color.popup_background);
        public static final int POPUP_ICON = getColor(R.color.popup_icon);
        public static final int TOUCH_INDICATOR_LIGHT = getColor(R.color.touch_indicator_light);
        public static final int TOUCH_INDICATOR_DARK = getColor(R.color.touch_indicator_dark);

        /**
         * Uses the application's resources rather than a passed context, so Application.get() must
         * already return a live instance when COLOR is first touched.
         */
        private static int getColor(int res) {
            return com.dordanor.Application.get().getResources().getColor(res);
        }

        private static final float LIGHT_STATUS_VIB = .6f;
        private static final float LIGHT_STATUS_SAT = .1f;

        /**
         * Treats a color as light when it is nearly gray and bright: saturation under 0.1 and
         * value at least 0.6. White (saturation 0, value 1) is light. Pure red (saturation 1) is
         * not. Gray 0x808080 has a value of about 0.5, so it is not light either.
         */
        public static boolean isLightStatusColor(int color) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            if ((hsv[1] < LIGHT_STATUS_SAT) && (hsv[2] >= LIGHT_STATUS_VIB)) {
                return true;
            } else {
                return false;

            }
        }

    }

    /**
     * Elevations in dp, each 70% of its nominal level, so DIALOG is 24 × 0.7 = 16.8 dp and CARD is
     * 0.7 dp.
     */
    public static final class ELEVATION_DP {
        private static final float elevationValue(float conversionValue) {
            return conversionValue * .7f;
        }

        public static final float SWITCH = elevationValue(1);
        public static final float SEARCH_BAR_OFF = elevationValue(2);
        public static final float CARD = elevationValue(1);
        public static final float REFRESH_INDICATOR = elevationValue(3);
        public static final float SEARCH_BAR_ON = elevationValue(3);
        public static final float APP_BAR = elevationValue(4);
        public static final float FLOATING_ACTION = elevationValue(5);
        public static final float SNACKBAR = elevationValue(5);
        public static final float BOTTOM_NAVIGATION_BAR = elevationValue(8);
        public static final float MENU = elevationValue(8);
        public static final float CARD_PICKED = elevationValue(8);
        public static final float BUTTON_RAISED = elevationValue(2);
        public static final float SUB_MENU = elevationValue(9);
        public static final float FLOATING_ACTION_PRESSED = elevationValue(12);
        public static final float NAV_DRAWER = elevationValue(16);
        public static final float RIGHT_DRAWER = elevationValue(16);
        public static final float MODAL_BOTTOM_SHEET = elevationValue(16);
        public static final float DIALOG = elevationValue(24);
        public static final float PICKER = elevationValue(24);
    }

    /**
     * A text style that sets one or more spans over a range of a Spannable and returns that same
     * object. Every overload ends in apply(span, color, start, end). Those without a color use
     * defaultColor(), and a null input returns null rather than throwing.
     */
    public abstract static class Style {

        public Spannable apply(Spannable span, int color, int start, int end) {
            if (span == null) {
                return null;
            } else {
                return apply_internal(span, color, start, end);
            }
        }

        public Spannable apply(Spannable span, int start, int end) {
            return apply(span, defaultColor(), start, end);
        }

        public Spannable apply(Spannable span, int color) {
            if (span == null) {
                return null;
            } else {
                return apply(span, color, 0, span.length());
            }
        }

        public Spannable apply(Spannable span) {
            return apply(span, defaultColor());
        }

        /**
         * Package-private entry for plain text: copies it into a new SpannableStringBuilder and
         * styles its whole length.
         */
        Spannable apply(CharSequence string, int color) {
            if (string == null) {
                return null;
            } else {
                return apply(new SpannableStringBuilder(string), color);
            }
        }

        /**
         * Body text color unless a subclass overrides it: headings use TITLE, F uses
         * TEXT_SECONDARY, and A and R use PRIMARY.
         */
        public int defaultColor() {
            return StyleGuide.COLOR.TEXT_BODY;
        }

        /**
         * Does the span work; apply calls it only with a non-null span.
         */
        protected abstract Spannable apply_internal(Spannable span, int color, int start, int end);

        public static final Style REGULAR = new Style() {
            public Spannable apply_internal(Spannable span, int color, int start, int end) {
                // Spanned.SPAN_INCLUSIVE_EXCLUSIVE is used by every style here. Text
                // inserted at the start of the range joins the span, and text inserted at the end
                // does not.
                span.setSpan(new StyleGuide.CustomTypefaceSpan(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD, StyleGuide.KERNING.DEFAULT, color, StyleGuide.TEXT_SCALE * 13f, 7.5f), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                return span;
            }
        };

        public static final Style REGULAR_LIGHT = new Style() {
            public Spannable apply_internal(Spannable span, int color, int start, int end) {
                span.setSpan(new StyleGuide.CustomTypefaceSpan(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD, StyleGuide.KERNING.DEFAULT, color, StyleGuide.TEXT_SCALE * 13f, 7.5f), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                return span;
            }
        };

        /**
         * H through H6 default to the title color, and formatString calls them without a color, so
         * they get that default. A non-zero color passed to formatString adds a whole-text color
         * span after them.
         */
        public static final Style H = new Style() {
            public int defaultColor() {
                return StyleGuide.COLOR.TITLE;
            }

            protected Spannable apply_internal(Spannable span, int color, int start, int end) {
                span.setSpan(new StyleGuide.CustomTypefaceSpan(StyleGuide.TYPEFACE.DEFAULT_BOLD, StyleGuide.KERNING.DEFAULT, color, StyleGuide.TEXT_SCALE * 36f), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                return span;
            }
        };

        public static final Style H2 = new Style() {
            public int defaultColor() {
                return StyleGuide.COLOR.TITLE;
            }

            protected Spannable apply_internal(Spannable span, int color, int start, int end) {
                span.setSpan(new StyleGuide.CustomTypefaceSpan(StyleGuide.TYPEFACE.DEFAULT_BOLD, StyleGuide.KERNING.DEFAULT, color, StyleGuide.TEXT_SCALE * 25f, StyleGuide.LINE_SPACING.DEFAULT_BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                return span;
            }
        };

        public static final Style H3 = new Style() {
            public int defaultColor() {
                return StyleGuide.COLOR.TITLE;
            }

            protected Spannable apply_internal(Spannable span, int color, int start, int end) {
                span.setSpan(new StyleGuide.CustomTypefaceSpan(StyleGuide.TYPEFACE.DEFAULT_BOLD, StyleGuide.KERNING.DEFAULT, color, StyleGuide.TEXT_SCALE * 18f), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                return span;
            }
        };

        public static final Style H4 = new Style() {
            public int defaultColor() {
                return StyleGuide.COLOR.TITLE;
            }

            protected Spannable apply_internal(Spannable span, int color, int start, int end) {
                span.setSpan(new StyleGuide.CustomTypefaceSpan(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD, StyleGuide.KERNING.DEFAULT, color, StyleGuide.TEXT_SCALE * 16f, StyleGuide.LINE_SPACING.DEFAULT_SEMI_BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                return span;
            }
        };

        public static final Style H5 = new Style() {
            public int defaultColor() {
                return StyleGuide.COLOR.TITLE;
            }

            protected Spannable apply_internal(Spannable span, int color, int start, int end) {
                span.setSpan(new StyleGuide.CustomTypefaceSpan(StyleGuide.TYPEFACE.DEFAULT_BOLD, StyleGuide.KERNING.DEFAULT, color, StyleGuide.TEXT_SCALE * 16f), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                return span;
            }
        };

        public static final Style H6 = new Style() {
            public int defaultColor() {
                return StyleGuide.COLOR.TITLE;
            }

            protected Spannable apply_internal(Spannable span, int color, int start, int end) {
                span.setSpan(new StyleGuide.CustomTypefaceSpan(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD, StyleGuide.KERNING.DEFAULT, color, StyleGuide.TEXT_SCALE * 16f), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                return span;
            }
        };

        public static final Style SC = new Style() {
            protected Spannable apply_internal(Spannable span, int color, int start, int end) {

                // Small-caps effect: the range gets a fixed size in dip, scaled and rounded (12 ×
                // 0.85 = 10.2, which rounds to 10 at the default scale), and its letters are
                // upper-cased in place.
                span.setSpan(new AbsoluteSizeSpan(Math.round(StyleGuide.TEXT_SCALE * 12f), true), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                // Only an Editable can have its characters changed; for any other Spannable only
                // the size span is set.
                if (span instanceof Editable) {
                    ((Editable) span).replace(start, end, upperCaseOutsideTags(((Editable) span).subSequence(start, end).toString()));
                }

                return span;
            }

            // Tags and small-break markers keep their case so that the later patterns still match them.
            private String upperCaseOutsideTags(String text) {
                StringBuilder out = new StringBuilder();
                Matcher m = Pattern.compile("<[^>]+>|#brs#").matcher(text);
                int last = 0;
                while (m.find()) {
                    out.append(text.substring(last, m.start()).toUpperCase()).append(m.group());
                    last = m.end();
                }
                out.append(text.substring(last).toUpperCase());
                return out.toString();
            }
        };

        /**
         * Used for the #brs# spacer. It is a 4-unit bold span with line spacing 4 × TEXT_SCALE
         * (3.4 at the default scale) and color 0, which is fully transparent, so the line it
         * covers is short and draws nothing visible.
         */
        public static final Style EXTRA_S = new Style() {
            protected Spannable apply_internal(Spannable span, int color, int start, int end) {
                span.setSpan(new StyleGuide.CustomTypefaceSpan(StyleGuide.TYPEFACE.DEFAULT_BOLD, StyleGuide.KERNING.DEFAULT, 0, StyleGuide.TEXT_SCALE * 4f, StyleGuide.TEXT_SCALE * 4f), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                return span;
            }
        };

        /**
         * Bold 11-unit text, also reused as REMARK_BOLD.
         */
        public static final Style BS = new Style() {
            protected Spannable apply_internal(Spannable span, int color, int start, int end) {
                span.setSpan(new StyleGuide.CustomTypefaceSpan(StyleGuide.TYPEFACE.DEFAULT_BOLD, StyleGuide.KERNING.DEFAULT, color, StyleGuide.TEXT_SCALE * 11f), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                return span;
            }
        };

        public static final Style REMARK = new Style() {
            public Spannable apply_internal(Spannable span, int color, int start, int end) {
                span.setSpan(new StyleGuide.CustomTypefaceSpan(StyleGuide.TYPEFACE.DEFAULT, StyleGuide.KERNING.DEFAULT, color, StyleGuide.TEXT_SCALE * 11f), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                return span;
            }
        };

        /**
         * REMARK_BOLD and S are aliases, so <remark_bold> renders like <bs> and <s> renders like
         * <remark>.
         */
        public static final Style REMARK_BOLD = BS;

        public static final Style S = REMARK;

        public static final Style B = new Style() {
            protected Spannable apply_internal(Spannable span, int color, int start, int end) {
                span.setSpan(new StyleGuide.CustomTypefaceSpan(StyleGuide.TYPEFACE.DEFAULT_BOLD, StyleGuide.KERNING.DEFAULT, color, StyleGuide.TEXT_SCALE * 13f, 7.5f), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                return span;
            }
        };

        /**
         * F and A first lay down the REGULAR span with the given color and then underline the same
         * range.
         */
        public static final Style F = new Style() {
            public int defaultColor() {
                return StyleGuide.COLOR.TEXT_SECONDARY;
            }

            protected Spannable apply_internal(Spannable span, int color, int start, int end) {
                REGULAR.apply(span, color, start, end);
                span.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                return span;
            }
        };


        public static final Style A = new Style() {
            public int defaultColor() {
                return StyleGuide.COLOR.PRIMARY;
            }

            protected Spannable apply_internal(Spannable span, int color, int start, int end) {
                REGULAR.apply(span, color, start, end);
                span.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                // A also adds a ForegroundColorSpan fixed to PRIMARY that ignores the color
                // argument.
                span.setSpan(new ForegroundColorSpan(StyleGuide.COLOR.PRIMARY), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                return span;
            }
        };

        /**
         * Sets only a color span, always PRIMARY; the color argument is not used.
         */
        public static final Style R = new Style() {
            public int defaultColor() {
                return StyleGuide.COLOR.PRIMARY;
            }

            protected Spannable apply_internal(Spannable span, int color, int start, int end) {
                span.setSpan(new ForegroundColorSpan(StyleGuide.COLOR.PRIMARY), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                return span;
            }
        };

        /**
         * Underline only; size, weight and color come from other spans on the range.
         */
        public static final Style U = new Style() {
            protected Spannable apply_internal(Spannable span, int color, int start, int end) {
                span.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                return span;
            }
        };

        /**
         * Screen titles render exactly like bold body text.
         */
        public static final Style SCREEN_TITLE = B;
        /**
         * Semi-bold at 15 units with no fixed line spacing, so the line height falls back to the
         * defaults in chooseHeight.
         */
        public static final Style ITEM = new Style() {
            protected Spannable apply_internal(Spannable span, int color, int start, int end) {
                span.setSpan(new StyleGuide.CustomTypefaceSpan(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD,
                                StyleGuide.KERNING.DEFAULT, color,
                                StyleGuide.TEXT_SCALE * 15f), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                return span;
            }
        };
    }

    /**
     * Sets typeface, letter spacing and subpixel rendering, and optionally color and size, on the
     * paint. It also sets each line's descent to control the space below it. Because it is
     * metric-affecting, the same settings apply while measuring and while drawing, so layout
     * widths match what is drawn.
     */
    public static class CustomTypefaceSpan extends MetricAffectingSpan implements LineHeightSpan.WithDensity {

        private Typeface mTypeface;
        private float mLetterSpacing;
        private int mColor;
        private float mSize;
        private float mLineSpacing;
        private boolean mAppliesColor;
        private boolean mAppliesSize;
        /**
         * Reusable buffer for reading the paint's font metrics in chooseHeight, so nothing is
         * allocated per line.
         */
        private FontMetricsInt mFontMetricsInt = new FontMetricsInt();

        /**
         * Size and line spacing are in dp-like units that are multiplied by the paint density; a
         * lineSpacing of 0 means no fixed spacing.
         */
        public CustomTypefaceSpan(Typeface type, float letterSpacing, int color, float size, float lineSpacing) {
            mTypeface = type;
            mLetterSpacing = letterSpacing;
            mColor = color;
            mAppliesColor = true;
            mSize = size;
            mAppliesSize = true;
            mLineSpacing = lineSpacing;
        }

        public CustomTypefaceSpan(Typeface type, float letterSpacing, int color, float size) {
            this(type, letterSpacing, color, size, 0);
        }

        /**
         * Changes only typeface and letter spacing; clearing the flags means the paint keeps the
         * color and size that earlier spans or the view set.
         */
        public CustomTypefaceSpan(Typeface type, float letterSpacing) {
            this(type, letterSpacing, 0, 0);
            mAppliesColor = false;
            mAppliesSize = false;
        }

        /**
         * Null paints are ignored. mTypeface must be non-null, because its style is read.
         */
        private void applyCustomTypeFace(TextPaint paint) {
            if (paint == null) {
                return;
            }
            Typeface oldTypeface = paint.getTypeface();
            int oldStyle = 0;
            if (oldTypeface != null) {
                oldStyle = oldTypeface.getStyle();
            }

            // Style bits that the old typeface had but the new one lacks are faked. If the paint
            // was bold and mTypeface is regular, fake equals Typeface.BOLD and fake bold is turned
            // on. A lost italic becomes a -0.25 skew.
            int fake = oldStyle & ~mTypeface.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }
            paint.setTypeface(mTypeface);
            paint.setLetterSpacing(mLetterSpacing);
            paint.setSubpixelText(true);
            if (mAppliesColor) {
                paint.setColor(mColor);
            }
            if (mAppliesSize) {
                // Size is multiplied by the paint's density, so 11.05 at density 2 becomes 22.1
                // px.
                paint.setTextSize(mSize * paint.density);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyCustomTypeFace(ds);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyCustomTypeFace(paint);
        }

        public int getColor() {
            return mColor;
        }

        public void setColor(int color) {
            mColor = color;
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, FontMetricsInt fm, TextPaint paint) {
            // With a fixed spacing the descent is replaced, not added to: 7.5 at density 2 gives a
            // descent of 15 px. With no fixed spacing, only a line starting at offset 0 gets the
            // paint's own descent, and other lines keep the metrics they came with.
            if (mLineSpacing != 0) {
                fm.descent = Math.round(mLineSpacing * paint.density);
            } else if (start == 0) {
                paint.getFontMetricsInt(mFontMetricsInt);
                fm.descent = mFontMetricsInt.descent;
            }
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, FontMetricsInt fm) {
            // The variant without a paint falls back, when spacing is zero, to the LINE_SPACING
            // value for the typeface. Typefaces are matched by identity, so any typeface other
            // than DEFAULT and DEFAULT_SEMI_BOLD gets the bold value of 7 dp.
            float extra = mLineSpacing;
            if (extra == 0f) {
                if (mTypeface == TYPEFACE.DEFAULT) {
                    extra = LINE_SPACING.DEFAULT;
                } else if (mTypeface == TYPEFACE.DEFAULT_SEMI_BOLD){
                    extra = LINE_SPACING.DEFAULT_SEMI_BOLD;
                } else {
                    extra = LINE_SPACING.DEFAULT_BOLD;
                }
            }
            // Converted with the application context instead of a paint density.
            fm.descent = UIUtils.dpToPxi(extra, Application.get());
        }
    }

    /**
     * Sets only text size and line descent, both in dp-like units scaled by density. A negative
     * line spacing leaves the line metrics untouched, while 0 sets the descent to 0.
     */
    public static final class TextSizeSpan
    extends MetricAffectingSpan implements LineHeightSpan.WithDensity {
        private float mSize;
        private float mLineSpacing;

        public TextSizeSpan(float size, float lineSpacing) {
            mSize = size;
            mLineSpacing = lineSpacing;
        }

        public void updateDrawState(TextPaint tp) {
            tp.setTextSize(mSize * tp.density);
        }

        public void updateMeasureState(TextPaint p) {
            p.setTextSize(mSize * p.density);
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v,
                FontMetricsInt fm, TextPaint paint) {
            float extra = mLineSpacing;
            if (extra >= 0) {
                fm.descent = Math.round(extra * paint.density);
            }
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v,
                FontMetricsInt fm) {
            float extra = mLineSpacing;
            if (extra >= 0) {
                fm.descent = UIUtils.dpToPxi(extra, Application.get());
            }
        }
    }

    /**
     * Draws a drawable in place of the characters it covers, sized to the drawable's intrinsic
     * width and height.
     */
    public static class DrawableSpan extends ReplacementSpan {
        private final Drawable mDrawable;

        /**
         * Bounds are set once here from the intrinsic size; getSize and draw both read them.
         */
        public DrawableSpan(Drawable drawable) {
            mDrawable = drawable;
            mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(),
                    mDrawable.getIntrinsicHeight());
        }

        @Override
        public int getSize(Paint paint, CharSequence charSequence, int start, int end,
                           Paint.FontMetricsInt fm) {
            Rect bounds = mDrawable.getBounds();
            if (fm != null) {
                // Reports the drawable's full height as ascent, with nothing below the baseline,
                // so a line holding an icon grows to fit it. The returned width is the horizontal
                // space reserved for it.
                fm.ascent = -bounds.height();
                fm.descent = 0;
                fm.top = fm.ascent;
                fm.bottom = 0;
            }
            return bounds.width();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
                         int y, int bottom, Paint paint) {
            Rect bounds = mDrawable.getBounds();
            int saveCount = canvas.save();
            // Moves the canvas so the drawable's bottom edge sits on the baseline y; save and
            // restoreToCount keep the translation from reaching later drawing.
            canvas.translate(x, y - bounds.height());
            mDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }


    /**
     * Loads the fonts and fills SIZE and SIZEI once; synchronized together with the static flag,
     * repeat or concurrent calls return without doing the work again. A null context falls back to
     * the application.
     */
    public static synchronized void initialize(Context context) {
        if (sInitialized) {
            return;
        } else if (context == null) {
            context = Application.get();
        }

        context.getAssets();

        StyleGuide.TYPEFACE.DEFAULT = ResourcesCompat.getFont(context, R.font.dordanor_font);
        StyleGuide.TYPEFACE.DEFAULT_BOLD = ResourcesCompat.getFont(context, R.font.dordanor_font_bold);
        StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD = ResourcesCompat.getFont(context, R.font.dordanor_font_semibold);
        StyleGuide.SIZE.PADDING = UIUtils.dpToPx(StyleGuide.SIZE_DP.EDGE_PADDING, context);
        // Edge padding is half the standard padding, in both the float and the int forms.
        StyleGuide.SIZE.PADDING_EDGE = StyleGuide.SIZE.PADDING / 2;

        // Fixed 24 dp status bar and 56 dp navigation bar heights, not read from the system.
        StyleGuide.SIZE.STATUS_BAR = UIUtils.dpToPx(24, context);
        StyleGuide.SIZE.NAVIGATION_BAR = UIUtils.dpToPx(56, context);
        StyleGuide.SIZEI.PADDING = UIUtils.dpToPxi(StyleGuide.SIZE_DP.EDGE_PADDING, context);
        StyleGuide.SIZEI.PADDING_EDGE = StyleGuide.SIZEI.PADDING / 2;

        StyleGuide.SIZEI.STATUS_BAR = UIUtils.dpToPxi(24, context);
        StyleGuide.SIZEI.NAVIGATION_BAR = UIUtils.dpToPxi(56, context);


        sInitialized = true;
    }

    private static boolean sInitialized = false;

    /**
     * Multiplier applied to every Style text size at the moment a span is created; set to
     * BASE_TEXT_SCALE after initialize and changed by setSyetemFontScale.
     */
    public static float TEXT_SCALE;

    // Must follow sInitialized so its initializer does not reset the flag afterwards.
    static {
        initialize(Application.get());
        TEXT_SCALE = BASE_TEXT_SCALE;
    }


    /**
     * Plain text, with no "</", becomes a single H3 span; anything containing a closing tag goes
     * through the full markup parser with the given color. "OK" gets H3, while "<b>OK</b>" is
     * parsed.
     */
    public static Spannable formatStringForButton (Context context, CharSequence string, int color) {
        if (string.toString().contains("</")) {
            return formatString(context, string, color);
        } else {
            SpannableStringBuilder result = new SpannableStringBuilder(string);
            return Style.H3.apply(result, color);
        }
    }

    /**
     * Same split as formatStringForButton, but plain titles get REGULAR.
     */
    public static Spannable formatStringForTitle (Context context, CharSequence string, int color) {
        if (string.toString().contains("</")) {
            return formatString(context, string, color);
        } else {
            SpannableStringBuilder result = new SpannableStringBuilder(string);
            return Style.REGULAR.apply(result, color);
        }
    }

    public static Spannable formatString(Context context, CharSequence string) {
        return formatString(context, string, null, 0);
    }

    public static Spannable formatString(Context context, CharSequence string, int color) {
        return formatString(context, string, null, color);
    }

    /**
     * Parses the tag markup in str and returns a new SpannableStringBuilder without tags; null
     * input gives null. Step order matters: the tag patterns must run before the final strip
     * because they locate text by its tags, and the break markers must be rewritten before any
     * matching.
     */
    public static Spannable formatString(Context context, CharSequence str, CharSequence style, int color) {
        if (str == null) {
            return null;
        }
        // A style name wraps the whole text in that tag, so style "H3" turns "Hi" into
        // "<h3>Hi</h3>" and the H3 pattern below picks it up.
        if (style != null && style.length() > 0) {
            String tag = style.toString().toLowerCase();
            str = "<".concat(tag).concat(">").concat(str.toString()).concat("</").concat(tag).concat(">");
        }

        // <br> becomes a newline, <brs> becomes a marker line handled after SC, and <tab> becomes
        // two spaces.
        String tmp = str.toString().replaceAll("<br>", "\n");
        tmp = tmp.toString().replaceAll("<brs>", "\n#brs#\n");
        tmp = tmp.toString().replaceAll("<tab>", "  ");

        // A color of 0, which is TRANSPARENT, means the base style uses the body color.
        int textColor = color == COLOR.TRANSPARENT ? COLOR.TEXT_BODY : color;

        SpannableStringBuilder result = new SpannableStringBuilder(tmp);

        // The REGULAR base covers the whole text only when no style was given or the style is "u"
        // or "regular"; with any other style, the wrapper tag's span covers everything instead.
        if (TextUtils.isEmpty(style) || style.toString().equalsIgnoreCase("u") || style.toString().equalsIgnoreCase("regular")) {
            Style.REGULAR.apply(result, textColor);
        }

        // Each icon tag is replaced by one space carrying a DrawableSpan. The text shrinks with
        // every replacement, so a new matcher is built each time and the search resumes just after
        // the inserted space. For example, "a<icon=x/>b" becomes "a b" with the icon on index 1.
        Matcher match = PATTERN_ICON.matcher(result);
        int from = 0;

        while (match.find(from)) {
            result.subSequence(match.start(), match.end()).toString();
            String iconName = match.group(1);
            result.replace(match.start(), match.end(), " ");
            result.setSpan(new DrawableSpan(IconFactory.getIconDrawable(iconName)), match.start(), match.start() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            from = match.start() + 1;

            match = PATTERN_ICON.matcher(result);
        }

        // Each of the following blocks styles the first match of its tag, tags included; the tag
        // strip at the end shrinks the span onto the inner text.
        match = PATTERN_H.matcher(result);
        if (match.find()) {
            Style.H.apply(result, match.start(0), match.end(0));
        }

        match = PATTERN_H2.matcher(result);
        if (match.find()) {
            Style.H2.apply(result, match.start(0), match.end(0));
        }

        match = PATTERN_H3.matcher(result);
        if (match.find()) {
            Style.H3.apply(result, match.start(0), match.end(0));
        }

        match = PATTERN_H4.matcher(result);
        if (match.find()) {
            Style.H4.apply(result, match.start(0), match.end(0));
        }

        match = PATTERN_H5.matcher(result);
        if (match.find()) {
            Style.H5.apply(result, match.start(0), match.end(0));
        }

        match = PATTERN_H6.matcher(result);
        if (match.find()) {
            Style.H6.apply(result, match.start(0), match.end(0));
        }

        match = PATTERN_SC.matcher(result);
        if (match.find()) {
            Style.SC.apply(result, match.start(0), match.end(0));
        }

        // Turn each small-break marker into a tiny-font spacer line.
        int where = result.toString().indexOf("#brs#", 0);
        // Each marker is replaced by five spaces, the same length, so offsets stay valid. EXTRA_S
        // then covers it plus the newline on each side: for "A\n#brs#\nB", where is 2 and the span
        // runs from 1 to 8. If the range falls outside the text, as for a marker at offset 0 or at
        // the very end, setSpan throws and the loop stops, leaving later markers in place.
        while(where >= 0) {
            try {
                result.replace(where, where + 5, "     ");
                Style.EXTRA_S.apply(result, where - 1, where + 6);
                where = result.toString().indexOf("#brs#", where + 1);
            } catch (Exception e) {
                break;
            }
        }

        match = PATTERN_S.matcher(result);
        if (match.find()) {
            Style.S.apply(result, match.start(0), match.end(0));
        }

        // Lazy patterns are applied to every occurrence; setting spans does not change the text,
        // so the matcher simply continues after the previous match.
        match = PATTERN_BS.matcher(result);
        while (match.find()) {
            Style.BS.apply(result, match.start(0), match.end(0));
        }

        match = PATTERN_B.matcher(result);
        while (match.find()) {
            Style.B.apply(result, match.start(0), match.end(0));
        }

        match = PATTERN_F.matcher(result);
        if (match.find()) {
            Style.F.apply(result, match.start(0), match.end(0));
        }

        match = PATTERN_U.matcher(result);
        while (match.find()) {
            Style.U.apply(result, match.start(0), match.end(0));
        }

        match = PATTERN_A.matcher(result);
        if (match.find()) {
            Style.A.apply(result, match.start(0), match.end(0));
        }

        match = PATTERN_SCREEN_TITLE.matcher(result);
        if (match.find()) {
            Style.SCREEN_TITLE.apply(result, match.start(0), match.end(0));
        }

        match = PATTERN_ITEM.matcher(result);
        if (match.find()) {
            Style.ITEM.apply(result, match.start(0), match.end(0));
        }

        match = PATTERN_REMARK.matcher(result);
        if (match.find()) {
            Style.REMARK.apply(result, match.start(0), match.end(0));
        }

        match = PATTERN_REMARK_BOLD.matcher(result);
        if (match.find()) {
            Style.REMARK_BOLD.apply(result, match.start(0), match.end(0));
        }

        match = PATTERN_LINK.matcher(result);
        if (match.find()) {
            String link = result.subSequence(match.start(0), match.end(0)).toString();
            String temp = link.substring(6, link.indexOf(">"));
            result.setSpan(new URLSpan("https://" + temp), match.start(0), match.end(0), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            result.setSpan(new AbsoluteSizeSpan(0, true), match.start(0), match.start(0) + temp.length() + 7, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // Colors the whole <color=...>...</color> match with the named COLOR constant; an unknown
        // name yields -1, which as a color is opaque white.
        match = PATTERN_COLOR.matcher(result);
        if (match.find()) {
            String colorseq = result.subSequence(match.start(1), match.end(1)).toString();
            int colorval = StyleGuide.stringToColor(colorseq);
            result.setSpan(new ForegroundColorSpan(colorval), match.start(0), match.end(0), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // A closing h3 tag that is neither at offset 0 nor the last thing in the text becomes a
        // newline, three spaces and a newline. That is the same five characters long, and it is
        // drawn at 8 units with zero descent to leave a small gap. "<h3>Title</h3>Body" has the
        // tag at 9 in a length of 18, and 9 < 13, so it is replaced. "<h3>Title</h3>" alone keeps
        // its tag for the final strip.
        int tagpos = result.toString().indexOf(H3_END);
        if ((tagpos > 0) && (tagpos < result.length() - H3_END.length())) {
            result.replace(tagpos, tagpos + H3_END.length(), "\n   \n");
            result.setSpan(new TextSizeSpan(8f, 0), tagpos, tagpos + H3_END.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // A non-zero color adds a color span over the whole text; the R and <g> spans below are
        // added after it, so they come later in span order.
        if (color != 0) {
            result.setSpan(new ForegroundColorSpan(color), 0, result.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        match = PATTERN_R.matcher(result);
        while (match.find()) {
            Style.R.apply(result, match.start(0), match.end(0));
        }

        match = PATTERN_GRAY.matcher(result);
        if (match.find()) {
            result.setSpan(new ForegroundColorSpan(COLOR.TEXT_SECONDARY), match.start(0), match.end(0), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // Deletes every tag, rescanning from the start after each deletion because the text has
        // shifted; spans set earlier shrink with the deleted characters and stay on the visible
        // text.
        match = PATTERN_TAG.matcher(result);
        while (match.find()) {
            result.replace(match.start(), match.end(), "");
            match.reset(result);
        }

        return result;
    }

    /**
     * The scale multiplies BASE_TEXT_SCALE, not the current TEXT_SCALE, so repeated calls do not
     * compound: 1.2 gives 1.02. Spans already created keep their sizes.
     */
    public static void setSyetemFontScale (float scale) {
        StyleGuide.TEXT_SCALE = StyleGuide.BASE_TEXT_SCALE * scale;
    }

    public static Drawable createTouchIndicator(boolean highlight) {
        return UIUtils.createRippleBackground(null, null, highlight);
    }

    /**
     * Builds a wrap-content Label whose H3 text is localized through StringsLocalizer, then gives
     * it the pill background from styleAsActionButton.
     */
    public static Label createActionButton(Context context, String text, int bgColor, int textColor) {
        Label result = new Label(context);
        result.setStyle(Style.H3);
        result.setText(StringsLocalizer.Localize(text));
        result.setColor(textColor);
        result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        styleAsActionButton(result, bgColor);
        return result;
    }

    /**
     * Default button: PRIMARY background with opaque white text.
     */
    public static Label createActionButton(Context context, String text) {
        return createActionButton(context, text, COLOR.PRIMARY, 0xFFFFFFFF);
    }


    /**
     * Gives a Label a rounded pill background with a dark ripple, raised elevation, centered text
     * and padding taken from dimension resources.
     */
    public static void styleAsActionButton(Label button, int bgColor) {
        Context context = button.getContext();
        float rad = UIUtils.dpToPx(50, context);
        // Eight values, an x and a y radius for each of the four corners, all set to the same 50
        // dp.
        float[] radii = {rad, rad, rad, rad, rad, rad, rad, rad};
        Drawable background;

        // A background color of 0 selects the gradient drawable resource instead of a solid
        // rounded shape.
        if (bgColor != 0) {
            background = new ShapeDrawable(new RoundRectShape(radii, null, null));
            ((ShapeDrawable) background).getPaint().setColor(bgColor);
        } else {
            background = button.getContext().getDrawable(R.drawable.gradient_btn_bg);
        }

        // With no mask layer, the ripple is masked by the background itself, so it follows the
        // rounded shape.
        Drawable pressed = new RippleDrawable(ColorStateList.valueOf(COLOR.TOUCH_INDICATOR_DARK), background, null);
        button.setBackground(pressed);
        button.setElevation(UIUtils.dpToPx(ELEVATION_DP.BUTTON_RAISED, context));
        button.setGravity(Gravity.CENTER);

        // getDimension returns pixels as a float; the int cast truncates.
        int hpadding = (int)button.getContext().getResources().getDimension(R.dimen.text_horizontal_padding);
        int vpadding = (int)button.getContext().getResources().getDimension(R.dimen.text_vertical_padding);
        button.setPadding(hpadding,vpadding,hpadding,vpadding);

        button.setClipToOutline(false);
    }

    /**
     * Only language codes starting with "he" or "ar" count as right-to-left.
     */
    public static boolean isRTLLanguage() {
        return StringsLocalizer.getLang().startsWith("he") || StringsLocalizer.getLang().startsWith("ar");
    }

    /**
     * True only when the language is right-to-left and the app's manifest does not declare RTL
     * support; if the package info cannot be read, support is treated as absent.
     */
    public static boolean shouldFixForRTL() {
        boolean platformSupportRTL = false;
        try {
            ApplicationInfo applicationInfo = Application.get().getPackageManager().getPackageInfo(Application.get().getPackageName(), PackageManager.GET_META_DATA).applicationInfo;
            platformSupportRTL = (applicationInfo.flags & ApplicationInfo.FLAG_SUPPORTS_RTL) != 0;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return isRTLLanguage() && !platformSupportRTL;
    }

    /**
     * Looks up a COLOR constant by name, returning -1 (opaque white) when none matches.
     */
    public static int stringToColor(String colorName) {
        return stringToColor(colorName, -1);
    }

    public static int stringToColor(String colorName, int disColor) {
        int colorValue = disColor;
        Field colorField;
        try {
            Class colors = COLOR.class;
            // The name is upper-cased with the English locale, so "title" finds TITLE even under a
            // locale whose 'i' upper-cases differently. Any failure, such as an unknown name, a
            // non-int field or a null name, leaves the default value.
            colorField = colors.getDeclaredField(colorName.toUpperCase(Locale.ENGLISH));
            // The field is static, so the object argument is ignored.
            colorValue = colorField.getInt(COLOR.class);
        } catch (Exception e) {
        }
        return colorValue;
    }
}
