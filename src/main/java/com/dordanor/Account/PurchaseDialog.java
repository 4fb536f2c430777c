package com.dordanor.Account;

import com.dordanor.Utilities.StringsLocalizer;

/**
 * Texts of the purchase offers.
 */
public class PurchaseDialog
{
    /**
     * Localizes a one-time plan text written for the default 5-year plan and puts the actual
     * plan length in place of the 5, e.g. "valid for 5 years" becomes "valid for 2 years" for
     * "android_onetime_2years".
     */
    public static String fixOnetimeLength(String text)
    {
        String years = String.valueOf(BenefitsScreen.getOnetimeLength());

        return StringsLocalizer.localize(text).replaceFirst("(?<![0-9])5(?![0-9])", years);
    }
}
