package com.brateria.ui;

import java.util.List;
import java.util.regex.Pattern;

/**
 * One live emoji animation: the post text it is triggered by, and the sprites it lets fly over
 * the post. Read from R.raw.live_emoji_config by LiveEmojiTemplates.
 */
public class LiveEmojiTemplate {
    /**
     * Regular expression, found anywhere in the post's summary text (emoji appear there as
     * ":name:" codes).
     */
    String trigger;
    /**
     * Drawable resource names; each sprite takes the next one in turn.
     */
    List<String> drawables;
    int count;
    long durationMs;

    transient Pattern pattern;

    /**
     * The templates in file order; the first whose trigger is found wins.
     */
    public static class Config {
        List<LiveEmojiTemplate> templates;

        public LiveEmojiTemplate match(String text) {
            for (LiveEmojiTemplate template : templates) {
                if (template.pattern.matcher(text).find()) {
                    return template;
                }
            }
            return null;
        }
    }
}
