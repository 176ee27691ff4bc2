package com.brateria.ui;

import com.brateria.util.IoUtils;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class LiveEmojiTemplates {
    /**
     * Parses the config (see R.raw.live_emoji_config) and compiles every trigger, so a bad file
     * fails here and not while the list renders.
     */
    public static LiveEmojiTemplate.Config loadConfig(InputStream is) {
        LiveEmojiTemplate.Config config = new Gson().fromJson(
                new InputStreamReader(is, IoUtils.UTF_8), LiveEmojiTemplate.Config.class);
        for (LiveEmojiTemplate template : config.templates) {
            template.pattern = Pattern.compile(template.trigger);
        }
        return config;
    }
}
