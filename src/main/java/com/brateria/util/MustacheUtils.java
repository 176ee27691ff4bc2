package com.brateria.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.samskivert.mustache.Mustache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders the Mustache templates of posts (summary, title, tag attributes, HTML) over a post
 * context given as gson JSON.
 */
public class MustacheUtils {

    /**
     * Missing or null values render as "", and empty strings and 0 count as false in sections.
     * Nothing is HTML-escaped: most output goes into TextViews, URLs and numbers, where escaping
     * would show "&amp;" for "&" or break query strings.
     */
    private static final Mustache.Compiler compiler = Mustache.compiler()
            .escapeHTML(false)
            .defaultValue("")
            .emptyStringIsFalse(true)
            .zeroIsFalse(true);

    public static String render(String template, Object context) {
        Object model = context instanceof JsonElement ? toModel((JsonElement) context) : context;
        return compiler.compile(template).execute(model != null ? model : Collections.emptyMap());
    }

    /**
     * gson tree to maps, lists, strings, numbers and booleans, which the engine reads natively.
     */
    private static Object toModel(JsonElement json) {
        if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : ((JsonObject) json).entrySet()) {
                map.put(e.getKey(), toModel(e.getValue()));
            }
            return map;
        } else if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement e : (JsonArray) json) {
                list.add(toModel(e));
            }
            return list;
        } else if (json.isJsonPrimitive()) {
            JsonPrimitive p = (JsonPrimitive) json;
            return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? p.getAsNumber() : p.getAsString();
        } else {
            return null;
        }
    }
}
