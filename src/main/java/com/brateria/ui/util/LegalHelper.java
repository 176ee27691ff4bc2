/*
 * Builds the HTML of the open-source notices page as one string: a fixed head and style, the app's
 * own label, one list item per row of LIBRARIES, and a footer link. Nothing is cached; each call
 * reads the app label from the package manager through the context and builds the page again.
 */
package com.brateria.ui.util;

import android.content.Context;
import android.text.TextUtils;

/**
 * The legal notices page: the open-source libraries the app is built with and their licences.
 */
public class LegalHelper {

    /**
     * Used both as the licence text of most rows and as the text of the footer link, so renaming
     * it changes both.
     */
    private static final String APACHE_2 = "Apache License 2.0";
    private static final String BSD = "BSD License";

    /**
     * Name, licence and home page of each library in the app (the runtime dependencies of the
     * build).
     */
    private static final String[][] LIBRARIES = {
            {"Android Support Library", APACHE_2, "https://developer.android.com/topic/libraries/support-library"},
            {"Fresco", BSD, "https://github.com/facebook/fresco"},
            {"Facebook SDK for Android", APACHE_2, "https://github.com/facebook/facebook-android-sdk"},
            {"Bolts", BSD, "https://github.com/BoltsFramework/Bolts-Android"},
            {"NineOldAndroids", APACHE_2, "https://github.com/JakeWharton/NineOldAndroids"},
            {"AndroidAsync", APACHE_2, "https://github.com/koush/AndroidAsync"},
            {"RxJava", APACHE_2, "https://github.com/ReactiveX/RxJava"},
            {"RxAndroid", APACHE_2, "https://github.com/ReactiveX/RxAndroid"},
            {"PagerSlidingTabStrip", APACHE_2, "https://github.com/astuetz/PagerSlidingTabStrip"},
            {"Google Maps Android API utility library", APACHE_2, "https://github.com/googlemaps/android-maps-utils"},
            {"Retrofit", APACHE_2, "https://github.com/square/retrofit"},
            {"OkHttp", APACHE_2, "https://github.com/square/okhttp"},
            {"Otto", APACHE_2, "https://github.com/square/otto"},
            {"Tape", APACHE_2, "https://github.com/square/tape"},
            {"DiskLruCache", APACHE_2, "https://github.com/JakeWharton/DiskLruCache"},
            {"Gson", APACHE_2, "https://github.com/google/gson"},
            {"Guava", APACHE_2, "https://github.com/google/guava"},
            {"libphonenumber", APACHE_2, "https://github.com/google/libphonenumber"},
            {"JMustache", BSD, "https://github.com/samskivert/jmustache"},
    };

    /**
     * Kept only to read the app's label when the page is rendered.
     */
    private final Context context;

    public LegalHelper(Context context) {
        this.context = context;
    }

    /**
     * The app label is HTML-encoded before it goes in, while the LIBRARIES cells are appended as
     * they stand, so they must already be valid inside HTML text and an href attribute.
     */
    public String renderLegalHtml() {
        StringBuilder html = new StringBuilder()
                .append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width\">")
                .append("<style>body{font-family:sans-serif;margin:16px}li{margin-bottom:8px}</style></head><body>")
                .append("<h3>Open source licences</h3><p>")
                .append(TextUtils.htmlEncode(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString()))
                .append(" is built with the following open source software:</p><ul>");
        // Each row is read by position: index 0 is the link text, 1 the licence line under it, 2
        // the link target; a row with fewer than three cells throws ArrayIndexOutOfBoundsException
        // here.
        for (String[] library : LIBRARIES) {
            html.append("<li><a href=\"").append(library[2]).append("\">").append(library[0])
                    .append("</a><br>").append(library[1]).append("</li>");
        }
        return html.append("</ul><p>The licence texts are at <a href=\"https://www.apache.org/licenses/LICENSE-2.0\">")
                .append(APACHE_2).append("</a> and on each project's page.</p></body></html>")
                .toString();
    }
}
