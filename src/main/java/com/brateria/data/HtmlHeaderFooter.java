/*
 * Holds an HTML header and footer string and reads or writes them together under two
 * SharedPreferences keys, treating the pair as all-or-nothing.
 */
package com.brateria.data;

import android.content.SharedPreferences;

import com.brateria.util.ObjectUtils;

/**
 * Holder for html header+footer strings, persisted in shared preferences.
 */
class HtmlHeaderFooter {

    public String header;
    public String footer;

    public HtmlHeaderFooter(String header, String footer) {
        this.header = header;
        this.footer = footer;
    }

    /**
     * Returns null unless both keys are present, so a stored header without a footer counts as
     * absent.
     */
    public static HtmlHeaderFooter load(SharedPreferences preferences) {
        String header = preferences.getString("htmlHeader", null);
        if (header != null) {
            String footer = preferences.getString("htmlFooter", null);
            if (footer != null) {
                return new HtmlHeaderFooter(header, footer);
            }
        }
        return null;
    }

    /**
     * Writes nothing when the holder or either string is null, matching load's rule that both must
     * be present; apply writes to disk asynchronously.
     */
    public static void save(SharedPreferences preferences, HtmlHeaderFooter headerFooter) {
        if (headerFooter != null
                && headerFooter.header != null
                && headerFooter.footer != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("htmlHeader", headerFooter.header);
            editor.putString("htmlFooter", headerFooter.footer);
            editor.apply();
        }
    }

    /**
     * Equality compares both strings, and hashCode hashes the same two, which keeps the two
     * methods consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof HtmlHeaderFooter))
            return false;
        HtmlHeaderFooter that = (HtmlHeaderFooter) o;
        return ObjectUtils.equals(this.header, that.header) &&
                ObjectUtils.equals(this.footer, that.footer);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(header, footer);
    }
}
