package com.brateria.util;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GsonUtils {
  private static final TypeAdapterFactory nonReflectiveModelTaf = new ModelTypeAdapterFactory();

  private static final Gson GSON_UNIQUE_INSTANCE = newDefault();

  /**
   * Obtains a unique Gson instance that has all of the default features, plus
   * custom ISO-8601 Date handling and {@link Uri} conversions.
   * @return Unique gson instance
   */
  public static Gson uniqueInstance() {
    return GSON_UNIQUE_INSTANCE;
  }

  /**
   * Creates a new Gson instance that has all default features, plus
   * custom ISO-8601 Date handling and {@link Uri} conversions.
   * @return New gson instance
   */
  public static Gson newDefault() {
    return newDefaultBuilder().create();
  }

  /**
   * Gives you a gson builder with all defaults features, plus
   * custom ISO-8601 Date handling and {@link Uri} conversions.
   * @return New GsonBuilder
   */
  public static GsonBuilder newDefaultBuilder() {
    return withDefaults(new GsonBuilder());
  }

  public static GsonBuilder withDefaults(GsonBuilder builder) {
    builder = withIso8601DateFormat(builder);
    builder = withUriAdapter(builder);
    builder = withNonReflectiveModelAdapters(builder);
    return builder;
  }

  /**
   * Tells the builder how to handle {@link Date} conversions, in
   * ISO-8601 format. See {@link Iso8601Utils}.
   */
  public static GsonBuilder withIso8601DateFormat(GsonBuilder builder) {
    final Iso8601DateTypeAdapter iso8601Dta = new Iso8601DateTypeAdapter();
    builder.registerTypeAdapter(Date.class, iso8601Dta);
    builder.registerTypeAdapter(java.sql.Date.class, iso8601Dta);
    builder.registerTypeAdapter(Timestamp.class, iso8601Dta);
    return builder;
  }

  /**
   * Tells the builder how to handle {@link Uri} conversions.
   */
  public static GsonBuilder withUriAdapter(GsonBuilder builder) {
    return builder.registerTypeAdapter(Uri.class, new UriTypeAdapter());
  }

  public static GsonBuilder withNonReflectiveModelAdapters(GsonBuilder builder) {
    return builder.registerTypeAdapterFactory(nonReflectiveModelTaf);
  }

  /**
   * Attempts to read date from key. If unparseable, returns null.
   */
  public static Date propDate(JsonObject json, String key) {
    try {
      return Iso8601Utils.parse(propString(json, key));
    } catch (ParseException e) {
      return null;
    }
  }

  /**
   * Attempts to read String from key. If it doesn't exist, returns null.
   */
  public static String propString(JsonObject json, String key) {
    JsonElement elem = json.get(key);
    if (elem == null || elem.isJsonNull()) {
      return null;
    }

    return elem.getAsString();
  }

  /**
   * Attempts to read a float from a key. If it doesn't exist, it returns
   * 0.
   */
  public static float propFloat(JsonObject json, String key) {
    JsonElement elem = json.get(key);
    if (elem == null || elem.isJsonNull()) {
      return 0;
    }

    return elem.getAsFloat();
  }

  /**
   * Attempts to read an int from a key. If it doesn't exist, it returns
   * 0.
   */
  public static int propInt(JsonObject json, String key) {
    JsonElement elem = json.get(key);
    if (elem == null || elem.isJsonNull()) {
      return 0;
    }

    return elem.getAsInt();
  }

  /**
   * Returns a deep copy of an object by converting it into a new JSON tree.
   *
   * @param src An object to deep copy
   * @return A deep copy of the object
   */
  @SuppressWarnings("unchecked")
  public static <E extends JsonElement> E deepCopy(E src) {
    return (E) GSON_UNIQUE_INSTANCE.toJsonTree(src);
  }

  public static JsonArray shallowCopy(JsonArray array) {
    JsonArray newArray = new JsonArray();
    for (JsonElement e : array) {
      newArray.add(e);
    }
    return newArray;
  }

  public static JsonObject shallowCopy(JsonObject obj) {
    JsonObject newObj = new JsonObject();
    for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
      newObj.add(e.getKey(), e.getValue());
    }
    return newObj;
  }

  /**
   * Transforms an org.json style {@link JSONObject} into a Gson JsonObject.
   * The conversion is one-way only.
   *
   * @param obj A JSONObject
   * @return JsonObject that is the equivalent of the JSONObject
   * @throws JSONException If the JSONObject can't be read
   */
  public static JsonObject orgJsonToGson(JSONObject obj) throws JSONException {
    if (obj == null) {
      return null;
    }
    JsonObject jobj = new JsonObject();
    Iterator<String> keysIt = obj.keys();
    while (keysIt.hasNext()) {
      String key = keysIt.next();
      Object next = obj.get(key);
      if (next == JSONObject.NULL) {
        jobj.add(key, JsonNull.INSTANCE);
      } else if (next instanceof Number) {
        jobj.addProperty(key, (Number) next);
      } else if (next instanceof String) {
        jobj.addProperty(key, (String) next);
      } else if (next instanceof Character) {
        jobj.addProperty(key, (Character) next);
      } else if (next instanceof Boolean) {
        jobj.addProperty(key, (Boolean) next);
      } else if (next instanceof JSONObject) {
        jobj.add(key, orgJsonToGson((JSONObject) next));
      } else if (next instanceof JSONArray) {
        jobj.add(key, orgJsonToGson((JSONArray) next));
      }
    }
    return jobj;
  }

  public static JsonArray orgJsonToGson(JSONArray array) throws JSONException {
    if (array == null) {
      return null;
    }
    JsonArray jarray = new JsonArray();
    for (int i = 0, l = array.length(); i < l; i++) {
      Object next = array.get(i);
      if (next == JSONObject.NULL) {
        jarray.add(JsonNull.INSTANCE);
      } else if (next instanceof Number) {
        jarray.add(new JsonPrimitive((Number) next));
      } else if (next instanceof String) {
        jarray.add(new JsonPrimitive((String) next));
      } else if (next instanceof Character) {
        jarray.add(new JsonPrimitive((Character) next));
      } else if (next instanceof Boolean) {
        jarray.add(new JsonPrimitive((Boolean) next));
      } else if (next instanceof JSONObject) {
        jarray.add(orgJsonToGson((JSONObject) next));
      } else if (next instanceof JSONArray) {
        jarray.add(orgJsonToGson((JSONArray) next));
      }
    }
    return jarray;
  }

  public static Type staticType(final Class<?> rawType, final Type... typeArguments) {
    return new StaticType(rawType, null, typeArguments);
  }

  public static Type staticInnerType(final Class<?> enclosingClass, final Class<?> innerClass,
      final Type... typeArguments) {
    return new StaticType(innerClass, enclosingClass, typeArguments);
  }

  @SuppressWarnings("unchecked")
  public static <A> TypeToken<A> staticTypeToken(final Class<?> rawType, final Type... typeArguments) {
    Type staticType = staticType(rawType, typeArguments);
    return (TypeToken<A>) TypeToken.get(staticType);
  }

  @SuppressWarnings("unchecked")
  public static <A> TypeToken<A> staticInnerTypeToken(final Class<?> innerClass, final Class<?> enclosingClass,
      final Type... typeArguments) {
    Type staticType = staticInnerType(enclosingClass, innerClass, typeArguments);
    return (TypeToken<A>) TypeToken.get(staticType);
  }

  private GsonUtils() {}

  private static class StaticType implements ParameterizedType {
    StaticType(Type raw, Type owner, Type[] args) {
      this.raw = raw;
      this.owner = owner;
      this.args = args;
    }

    private final Type raw, owner;
    private final Type[] args;

    @Override
    public Type[] getActualTypeArguments() {
      return args;
    }

    @Override
    public Type getOwnerType() {
      return owner;
    }

    @Override
    public Type getRawType() {
      return raw;
    }

  }

  public static abstract class BaseTypeAdapter<T> extends TypeAdapter<T> {
    protected String optString(JsonReader r, String defaultVal) throws IOException {
      String val;
      if (r.peek() == JsonToken.NULL) {
        r.skipValue();
        val = defaultVal;
      } else {
        val = r.nextString();
      }
      return val;
    }

    protected int optInt(JsonReader r, int defaultVal) throws IOException {
      int val;
      if (r.peek() == JsonToken.NULL) {
        r.skipValue();
        val = defaultVal;
      } else {
        val = r.nextInt();
      }
      return val;
    }

    protected Integer optInteger(JsonReader r, Integer defaultVal) throws IOException {
      Integer val;
      if (r.peek() == JsonToken.NULL) {
        r.skipValue();
        val = defaultVal;
      } else {
        val = r.nextInt();
      }
      return val;
    }

    protected long optLong(JsonReader r, long defaultVal) throws IOException {
      long val;
      if (r.peek() == JsonToken.NULL) {
        r.skipValue();
        val = defaultVal;
      } else {
        val = r.nextLong();
      }
      return val;
    }

    protected boolean optBoolean(JsonReader r, boolean defaultVal) throws IOException {
      boolean val;
      if (r.peek() == JsonToken.NULL) {
        r.skipValue();
        val = defaultVal;
      } else {
        val = r.nextBoolean();
      }
      return val;
    }

    protected Double optDouble(JsonReader r, Double defaultVal) throws IOException {
      Double val;
      if (r.peek() == JsonToken.NULL) {
        r.skipValue();
        val = defaultVal;
      } else {
        val = r.nextDouble();
      }
      return val;
    }

    protected List<String> readStringArray(JsonReader r, int expected) throws IOException {
      r.beginArray();

      List<String> strings = new ArrayList<String>(expected);
      while (r.hasNext()) {
        strings.add(optString(r, ""));
      }

      r.endArray();
      return strings;
    }

    protected void writeStringArray(JsonWriter w, String name, List<String> values) throws IOException {
      if (values != null) {
        w.name(name).beginArray();
        for (String val : values) {
          w.value(val);
        }
        w.endArray();
      }
    }
  }
}
