/*
 * Converts Date values to and from JSON strings through Iso8601Utils, using JSON null for a null
 * date and turning a bad string into a JsonSyntaxException that carries the text.
 */
package com.brateria.util;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * Reads and writes dates as ISO-8601 strings, see {@link Iso8601Utils}.
 */
public class Iso8601DateTypeAdapter extends TypeAdapter<Date> {

  @Override
  public void write(JsonWriter out, Date value) throws IOException {
    if (value == null) {
      out.nullValue();
    } else {
      out.value(Iso8601Utils.format(value));
    }
  }

  @Override
  public Date read(JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    String s = in.nextString();
    try {
      return Iso8601Utils.parse(s);
    } catch (ParseException e) {
      // Wrapping the ParseException keeps the bad string as the message, and gson callers see the
      // usual syntax failure.
      throw new JsonSyntaxException(s, e);
    }
  }
}
