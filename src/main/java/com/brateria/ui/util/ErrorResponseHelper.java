/*
 * Turns field-error keys into localized messages. Callers build a key-to-message map with errResId
 * and errorMappings. The fieldError overloads accept one key, a JSON array or an iterable of keys,
 * all ending in the iterable version. It takes the first non-null key and formats that key's
 * mapped string resource with the field label as the first argument. If the key is unmapped, it
 * uses the fallback resource formatted with the label.
 */
package com.brateria.ui.util;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.brateria.util.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Func1;

@SuppressWarnings("SameParameterValue")
public class ErrorResponseHelper {

    private final Context context;
    private final int fallbackErrorStringId;

    public ErrorResponseHelper(Context context, int fallbackErrorStringId) {
        this.context = context;
        this.fallbackErrorStringId = fallbackErrorStringId;
    }

    /**
     * A null key yields null; otherwise it is wrapped in a one-element list.
     */
    public String fieldError(String fieldKey, int fieldLabelStringId, Map<String, Msg> fieldErrorIds) {
        return fieldKey == null ? null : fieldError(CollectionUtils.newArrayList(new String[]{fieldKey}), fieldLabelStringId, fieldErrorIds);
    }

    public String fieldError(JsonArray fieldKeys, int fieldLabelStringId, Map<String, Msg> fieldErrorIds) {
        return fieldKeys == null ? null : fieldError(toIterable(fieldKeys), fieldLabelStringId, fieldErrorIds);
    }

    public String fieldError(Iterable<String> fieldKeys, int fieldLabelStringId, Map<String, Msg> fieldErrorIds) {
        if (fieldKeys != null) {
            // Only the first non-null key counts: the method returns on it, mapped or not, so
            // later keys are never examined.
            for (String fieldKey : fieldKeys) {
                if (fieldKey != null) {
                    Msg err = fieldErrorIds != null ? fieldErrorIds.get(fieldKey) : null;

                    String fieldLabel = getString(fieldLabelStringId);
                    if (err != null) {
                        // The label becomes the first format argument; e.g. formatArgs {"8"} with
                        // label "Password" gives {"Password", "8"}.
                        String[] formatArgs = prepend(err.formatArgs, fieldLabel);
                        return getString(err.resId, formatArgs);
                    } else {
                        return getString(fallbackErrorStringId, fieldLabel);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Pairs a key with a message as a two-slot array; errorMappings casts slot 0 to String and
     * slot 1 to Msg.
     */
    public static Object[] errResId(String key, int resId, String... formatArgs) {
        return new Object[]{key, new Msg(resId, formatArgs)};
    }

    public static Map<String, Msg> errorMappings(Object[]... idMappings) {
        Map<String, Msg> map = new HashMap<>();
        for (Object[] mapping : idMappings) map.put((String) mapping[0], (Msg) mapping[1]);
        return map;
    }

    private List<String> toIterable(JsonArray fieldKeys) {
        return CollectionUtils.map(fieldKeys, new Func1<JsonElement, String>() {
            @Override public String call(JsonElement elem) {
                // JSON null elements become null keys, which fieldError skips.
                return elem.isJsonNull() ? null : elem.getAsString();
            }
        });
    }

    private String[] prepend(String[] prependTo, String toPrepend) {
        String[] output = new String[prependTo.length + 1];
        output[0] = toPrepend;
        if (prependTo.length > 0) System.arraycopy(prependTo, 0, output, 1, prependTo.length);
        return output;
    }

    private String getString(int resId) {
        return context.getString(resId);
    }

    private String getString(int resId, String... formatArgs) {
        return context.getString(resId, (Object[]) formatArgs);
    }

    private static class Msg {
        final int resId;
        final String[] formatArgs;

        Msg(int resId, String[] formatArgs) {
            this.resId = resId;
            this.formatArgs = formatArgs;
        }
    }
}
