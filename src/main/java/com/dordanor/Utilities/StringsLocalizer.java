/*
 * Loads a key-to-text table from an Apple-style .strings asset chosen by the device language, and
 * serves lookups from it. Init must run first: it picks a language folder, falls back to the Base
 * folder when that asset cannot be opened, and fills the shared static table and language code
 * that Localize and getLang read. Localize adjusts each value it finds (store names, the {APP}
 * placeholder, Arabic digits, %@ to %s). The lowercase localize overload then passes that text
 * through String.format whenever arguments are given.
 */
package com.dordanor.Utilities;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dordanor.Application;
import com.dordanor.base.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

public class StringsLocalizer {

	/**
	 * Key-to-text table built by Init and read by Localize; it stays null until Init runs, so Init
	 * is a precondition for every lookup.
	 */
	static Dictionary<String,String> mStrings;
	/**
	 * Folder code picked by Init, such as he or zh-Hans; Localize checks its prefix to decide on
	 * Arabic digits.
	 */
	static String mLang;

	private static Locale getCurrentLocale(Context context){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			return context.getResources().getConfiguration().getLocales().get(0);
		} else{
			return context.getResources().getConfiguration().locale;
		}
	}


	/**
	 * Prefers the SIM country, then the locale country, then US. An exception anywhere in the try
	 * skips straight to the US fallback. The result is upper-cased, so a SIM iso of fr gives FR.
	 */
	static public String findUserCountry(Context context){
		String country = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm!=null){
				country = tm.getSimCountryIso();
			}
			if (country == null || country.length() == 0) {
				country = getCurrentLocale(context).getCountry();
			}
		} catch (Exception e) {
		}
		if (country == null || country.length() == 0){
			country = "US";
		}
		return country.toUpperCase();
	}

	public static void Init(Application context){
		BufferedReader reader = null;
		try {
			mStrings = new Hashtable<>();
			String lang = Locale.getDefault().getLanguage();

			// With isLocalized false, every locale reads from Base.lproj.
			if(context.getResources().getBoolean(R.bool.isLocalized))
				lang = lang.toLowerCase();
			else
				lang = "Base";

			mLang = lang;

			// Java can report Hebrew under the legacy code iw, while the asset folder is named he.
			if(mLang.equalsIgnoreCase("iw")){
				mLang = "he";
			}

			// Chinese gets its script appended, as in zh-Hant. When the locale has no script, the
			// country decides instead: CN maps to zh-Hans and any other country to zh-Hant.
			if (mLang.equalsIgnoreCase("zh")){
				mLang += "-" + Locale.getDefault().getScript();

				if (Locale.getDefault().getScript() != null && Locale.getDefault().getScript().equalsIgnoreCase("")){
					if (Locale.getDefault().getCountry() != null && Locale.getDefault().getCountry().equalsIgnoreCase("CN"))
						mLang = "zh-Hans";
					else
						mLang = "zh-Hant";
				}
			}

			Log.d("robin","loading strings for lang " + mLang);

			String path = "texts/" + mLang + ".lproj/Localizable.strings";
			InputStream is;

			// If no asset exists for this language, open throws and the Base file is read instead.
			// A failure there too lands in the outer catch and leaves the table empty.
			try {
				is = context.getAssets().open(path);
			}
			catch (Exception e){
				is = context.getAssets().open("texts/Base.lproj/Localizable.strings");
			}

			reader = new BufferedReader(new InputStreamReader(is));

			String key,value;
			String line = reader.readLine();
			while (line != null) {

				// Only lines with the separator " = " after at least one character are parsed.
				// Blank lines and lines without it give -1 and are skipped.
				int l = line.indexOf("\" = \"");

				if (l > 0){

					key = line.substring(0,l).trim();

					if (key.startsWith("\"")){
						key = key.substring(1);
					}

					value = line.substring(l + 5).trim();
					// A trailing // comment is cut only after the last quote-semicolon, so slashes
					// inside the value, as in a URL, are kept.
					int cmntLen = value.indexOf("//", value.lastIndexOf("\";") + 1);
					if (cmntLen > 0){
						value = value.substring(0,cmntLen).trim();
					}

					// Strips the semicolon and then the closing quote, so Hello"; becomes Hello.
					if (value.endsWith(";")){
						value = value.substring(0, value.length() - 1).trim();
					}
					if (value.endsWith("\"")){
						value = value.substring(0, value.length() - 1).trim();
					}

					// Escaped quotes are unescaped only after stripping. That way an escaped quote
					// at the end of the value is not taken as the closing one.
					key = key.replace("\\\"","\"");
					value = value.replace("\\\"","\"");

					mStrings.put(key, value);
				}

				line = reader.readLine();
			}
		}
		catch (Exception e){
			Log.d("robin",e.toString());
		}
		finally {
			try {
				if (reader != null)
					reader.close();
			}
			catch (Exception e){
			}
		}
	}


	/**
	 * Replaces each ASCII digit with the digit String.format gives in the default locale. It then
	 * puts the ASCII digit back after <h and </h, so heading tags such as <h2> keep valid names.
	 */
	public static String toLocalDigitis(String text){
		try {
			for (int i=0 ; i<10 ; i++) {
				String c1 = String.format(Locale.ENGLISH, "%d", i);
				String c2 = String.format("%d", i);

				text = text.replaceAll(c1, c2);
				text = text.replaceAll("<h" + c2, "<h" + c1);
				text = text.replaceAll("</h" + c2, "</h" + c1);
			}
		}
		catch (Exception e){
			return text;
		}

		return text;
	}

	/**
	 * A null key returns null, and a missing key returns the key itself. Either way %@ becomes %s
	 * so the text can go to String.format.
	 */
	public static String Localize(String key){
		if (key == null)
			return null;

		String val = mStrings.get(key);

		if (val != null){
			val = val.replace("iTunes","Google Play")
					.replace("AppStore","Google Play")
					.replace("App Store","Google Play")
					.replace("{APP}", Application.getLocalizedName());

			if(getLang().startsWith("ar")){
				val = toLocalDigitis(val);
			}
		}

		if (val != null)
			return val.replace("%@","%s");
		else
			return key.replace("%@","%s");
	}


	/**
	 * Any failure, such as a format needing more arguments than given, is logged and yields an
	 * empty string.
	 */
	public static String localize(String key, Object... args){
		try {
			if (args.length == 0)
				return Localize(key);
			else
				return String.format(Localize(key), args);
		}
		catch (Exception e){
			Log.e("robin",String.format("bad string %s",key + " Exception: " + e.getMessage()));
			return "";
		}
	}

	public static String getLang(){
		return mLang;
	}
}
