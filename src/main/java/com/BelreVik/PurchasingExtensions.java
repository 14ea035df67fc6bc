/*
 * Formats currency amounts and reads the country code from one locale: the override set through
 * SetLocale or, when none is set, the locale of the Unity activity's application configuration.
 */
package com.BelreVik;

import android.content.res.Configuration;

import com.unity3d.player.UnityPlayer;

import java.text.NumberFormat;
import java.util.Locale;

public class PurchasingExtensions {

    private static Locale m_CustomLocale;

    /**
     * Returns null when no locale is available; e.g. 4.99 with a US English locale formats as
     * "$4.99".
     */
    private static String FormatCurrencyString(double price) {
        Locale locale = GetLocale();
        if (locale != null) {
            NumberFormat numberFormat = NumberFormat.getCurrencyInstance(locale);
            if (numberFormat != null) {
                return numberFormat.format(price);
            }
        }
        return null;
    }

    private static String GetCountryCode() {

        Locale locale = GetLocale();
        if (locale != null) {
            return locale.getCountry();
        }
        return null;
    }

    private static Locale GetLocale() {
        //first check if custom was set, otherwise return phone locale
        if (m_CustomLocale != null) {
            return m_CustomLocale;
        }
        else {
            Configuration con = UnityPlayer.currentActivity.getApplicationContext().getResources().getConfiguration();
            // A null configuration yields a null locale, which both callers turn into a null
            // result.
            return con != null ? con.locale : null;
        }
    }

    /// <summary>
    /// Overrides the phone locale used for formatting
    /// </summary>
    private static void SetLocale(Locale locale) {
        // Passing null clears the override and restores the configuration locale.
        m_CustomLocale = locale;
    }

}
