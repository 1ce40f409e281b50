/*
 * Keeps process-wide localization state. apply turns a language title into a Locale ("German"
 * gives German, anything else gives English), builds a Resources object for a copied Configuration
 * that carries that locale, and stores both. t, f and list all read from the stored Resources, so
 * apply must run before any of them, since res is null until then. f also formats arguments with
 * the stored locale, so numbers follow the chosen language.
 */
package ch.plum.bioshockinfiniterecomp;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Tiny localization layer on Android's own resources. The chosen language
 * (or, if none is set, one derived from the device locale) is applied by
 * apply(), which builds a Resources object configured for it; every string
 * is then read from there.
 */
final class S {
    private static Locale locale = Locale.getDefault();
    private static Resources res;

    private S() {}

    /** Device language -> a language we ship ({"German","English"}). */
    static String defaultLang() {
        String d = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        return ("de".equals(d)) ? "German" : "English";
    }

    private static Locale localeFor(String lang) {
        return "German".equals(lang) ? Locale.GERMAN : Locale.ENGLISH;
    }

    /** Configure the localization from the chosen language title. */
    static void apply(Context base, String lang) {
        // A null or empty choice falls back to the device language, mapped by defaultLang.
        if (lang == null || lang.isEmpty()) lang = defaultLang();
        Locale l = localeFor(lang);
        Configuration conf = new Configuration(base.getResources().getConfiguration());
        conf.setLocales(new LocaleList(l));
        res = base.createConfigurationContext(conf).getResources();
        locale = l;
    }

    static String t(int id) { return res.getString(id); }

    static String f(int id, Object... args) {
        return String.format(locale, res.getString(id), args);
    }

    // Pipe-separated string resource split into its values.
    static String[] list(int id) { return res.getString(id).split("\\|"); }
}
