/*
 * Controls the GDPR consent popup. It decides whether the popup is needed from the user's country
 * and a stored acceptance flag. It builds the form from an asset template, shows it as a
 * full-screen popup that cannot be dismissed with back, and records acceptance. The form's MORE
 * action opens a secondary details memo on top. AGREE stores the flag, logs the event and runs the
 * caller's callback, and any other action only closes the popup.
 */
package com.dordanor;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;

import java.util.HashMap;

public class GDPRForms {
    public static String GDPR_POPUP_TAG = "GDPR";
    public static String GDPR_TERMS_LINK = "https://app-vendor.example/eu-gdpr";

    public static void showGDPRInner(final AppCompatActivity act) {
        // The details memo gets no action listener, so its buttons trigger no callback here. It
        // uses its own tag, so it does not count as the main form in the duplicate check.
        EventLogger.logEvent("GDPR_INNER");
        String json = AssetsUtils.loadJsonFromAssets(act, "memos/gdpr_inner.json");
        NataliTaliMemo memo = new NataliTaliMemo(act, json, null);
        PopupMessageDialogFragment.showFullScreen(act.getSupportFragmentManager(), memo, "GDPR_INNER");
    }

    public static String getGDPRForm() {
        HashMap<String, String> dict = new HashMap<>();
        dict.put("<GDPR_TERMS_LINK>", GDPR_TERMS_LINK);

        // The memos/gdpr.json template is loaded with the <GDPR_TERMS_LINK> placeholder replaced
        // by the terms link field.
        return AssetsUtils.loadJsonFromAssets(Application.get(), "memos/gdpr.json", dict);
    }

    public static void markAccept() {
        UserPrefs prefs = Library.getDefaultUserPrefs();
        // The value 0x01 is the one needToShowGDPRForm compares against. Flushing right away
        // persists the acceptance before the event is logged and the event logger is flushed.
        prefs.put("GDPR_ACCEPT", 0x01);
        prefs.flush();
        EventLogger.logEvent("GDPR_ACCEPT", "Ver", "A");
        EventLogger.flush();
    }

    public static void showGDPRForm(final AppCompatActivity act, boolean withClose, final Runnable acceptedCallback) {
        // A popup already registered under the GDPR tag makes this a no-op, so repeated calls do
        // not stack forms.
        if (act.getSupportFragmentManager().findFragmentByTag(GDPR_POPUP_TAG) != null)
            return;

        String json = GDPRForms.getGDPRForm();
        EventLogger.logEvent("GDPR_SHOW");

        NataliTaliMemo memo = new NataliTaliMemo(act, json, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {
                // MORE keeps the form open and shows the details memo on top of it.
                if (action.equalsIgnoreCase("MORE")) {
                    GDPRForms.showGDPRInner(act);
                    return;
                }

                Fragment fragment = act.getSupportFragmentManager().findFragmentByTag(GDPR_POPUP_TAG);

                if (fragment != null)
                    ((PopupMessageDialogFragment) fragment).dismiss();

                // Only AGREE records acceptance and runs the callback, and it does so after the
                // popup has been dismissed.
                if (action.equalsIgnoreCase("AGREE")) {
                    GDPRForms.markAccept();

                    if (acceptedCallback != null)
                        acceptedCallback.run();
                }
            }
        });

        PopupMessageDialogFragment.showFullScreen(act.getSupportFragmentManager(), memo, GDPR_POPUP_TAG)
                .setBackDisabled(true);
    }

    public static boolean isGDPRCountry(Context ctx) {
        String country = StringsLocalizer.findUserCountry(ctx);

        String[] arr = new String[]{"AT",
                "BE",
                "BG",
                "HR",
                "CY",
                "CZ",
                "DK",
                "EE",
                "FI",
                "FR",
                "DE",
                "GR",
                "HU",
                "IL",
                "IE",
                "IT",
                "LV",
                "LT",
                "LU",
                "MT",
                "NL",
                "PL",
                "PT",
                "RO",
                "SK",
                "SI",
                "ES",
                "SE",
                "GB"};

        boolean found = false;

        // Scans the whole list without stopping at a match and compares ignoring case, so "de"
        // matches "DE".
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].compareToIgnoreCase(country) == 0) {
                found = true;
            }
        }

        return found;
    }

    public static boolean needToShowGDPRForm() {
        if (!GDPRForms.isGDPRCountry(Application.get())) {
            return false;
        }

        UserPrefs prefs = Library.getDefaultUserPrefs();
        int gdprAccept = prefs.getInt("GDPR_ACCEPT", 0);

        // Any stored value other than 0x01, including the default 0, counts as not yet accepted.
        return gdprAccept != 0x01;
    }
}
