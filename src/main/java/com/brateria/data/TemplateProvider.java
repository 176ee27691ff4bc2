/*
 * Loads the message templates once from a bundled raw JSON resource and serves them by template
 * name or by message type. The constructor stream-parses the top-level "message_types" object and
 * deserializes each type's "template" entry with Gson. It skips every other key at each level and
 * indexes each template in both maps. getInstance builds the shared instance lazily under the
 * class lock. If reading fails it returns null and leaves INSTANCE unset, so a later call tries
 * again.
 */
package com.brateria.data;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.brateria.model.Template;
import com.brateria.util.GsonUtils;

import im.dasher.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TemplateProvider {
    /**
     * Read and written only inside the synchronized getInstance.
     */
    private static TemplateProvider INSTANCE;

    /**
     * Filled only by the constructor. ConcurrentHashMap rejects null keys, so template names and
     * lookup arguments must be non-null or a NullPointerException is thrown.
     */
    private Map<String, Template> templatesByName;
    private Map<String, Template> templatesByMessageType;

    private TemplateProvider(Context context) throws IOException {
        this.templatesByName = new ConcurrentHashMap<>();
        this.templatesByMessageType = new ConcurrentHashMap<>();
        // The reader wraps this stream, so closing the reader in the finally block also closes the
        // resource.
        InputStream inputStream = context.getResources().openRawResource(R.raw.templates);
        JsonReader reader;
        Gson gson = GsonUtils.uniqueInstance();
        try {
            reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            inputStream.close();
            return;
        }
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                // The expected shape is {"message_types": {"<type>": {"template": {...}, ...},
                // ...}, ...}, and keys outside it are skipped with skipValue.
                if ("message_types".equals(reader.nextName())) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String messageType = reader.nextName();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            if ("template".equals(reader.nextName())) {
                                Template object = gson.fromJson(reader, Template.class);
                                String name = object.getName();
                                // Message types sharing a template name share one instance
                                Template existing;
                                // The first template parsed under a name wins. For example, if
                                // types "a" and "b" both hold a template named "x", then "b" maps
                                // to the instance parsed for "a", and the copy parsed for "b" is
                                // dropped.
                                if (templatesByName.containsKey(name)) {
                                    existing = templatesByName.get(name);
                                } else {
                                    templatesByName.put(name, object);
                                    existing = object;
                                }
                                templatesByMessageType.put(messageType, existing);
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    }
                    reader.endObject();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } finally {
            reader.close();
        }
    }

    /**
     * The context is used only by the first successful call, and later calls ignore it.
     */
    public static synchronized TemplateProvider getInstance(Context context) {
        if (INSTANCE == null) {
            try {
                INSTANCE = new TemplateProvider(context);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return INSTANCE;
    }

    public Template getTemplateForName(String name) {
        return templatesByName.get(name);
    }

    public Template getTemplateForMessageType(String messageType) {
        return templatesByMessageType.get(messageType);
    }
}
