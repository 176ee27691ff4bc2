/*
 * Holds an error's code, message text and a free-form errors value parsed from JSON. The message
 * text may arrive as msg or as message, and getMsg prefers msg. errors is kept as a raw
 * JsonElement, so details of any shape are accepted.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;

public class Error {
	private int code;
	private String msg;
	private String message;
	private JsonElement errors;
	
	public int getCode() {
		return code;
	}
	
	/**
	 * Falls back to message only when msg is null: {"message":"x"} gives x, and when both are
	 * absent the result is null.
	 */
	public String getMsg() {
		return msg != null ? msg : message;
	}
	
	public JsonElement getErrors() {
		return errors;
	}

	public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<Error> {
        private final com.google.gson.TypeAdapter<JsonElement> errorsAdapter;

		public TypeAdapter(Gson gson) {
            // The JsonElement adapter accepts any JSON value for errors, whether object, array or
            // primitive.
            errorsAdapter = gson.getAdapter(JsonElement.class);
		}

		@Override
		public Error read(JsonReader reader) throws IOException {
			reader.beginObject();
			Error response = new Error();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if ("code".equals(name)) {
					response.code = optInt(reader, response.code);
				} else if ("msg".equals(name)) {
					response.msg = optString(reader, response.msg);
				} else if ("message".equals(name)) {
					response.message = optString(reader, response.message);
				} else if ("errors".equals(name)) {
					response.errors = errorsAdapter.read(reader);
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			return response;
		}

		@Override
		public void write(JsonWriter writer, Error response) throws IOException {
			writer.beginObject();
				writer.name("code").value(response.code);
				writer.name("msg").value(response.msg);
				writer.name("errors");
                errorsAdapter.write(writer, response.errors);
			writer.endObject();
		}
	}
}
