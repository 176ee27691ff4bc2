/*
 * Wraps an Error and a SystemMessage read from the error and system_message keys of a JSON body.
 * Each is decoded by the adapter the Gson holds for its type.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;

public class ErrorResponse {
	/**
	 * Error here is com.brateria.model.Error, which shadows java.lang.Error inside this package.
	 */
	private Error error;
    private SystemMessage system_message;
	
	public SystemMessage getSystemMessage() {
		return system_message;
	}
	
	public Error getError() {
		return error;
	}

	public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<ErrorResponse> {
        private final com.google.gson.TypeAdapter<Error> errorAdapter;
        private final com.google.gson.TypeAdapter<SystemMessage> system_messageAdapter;

        /**
         * Both nested adapters are fetched once and reused, so their decoding follows the Gson's
         * setup.
         */
        public TypeAdapter(Gson gson) {
			errorAdapter = gson.getAdapter(Error.class);
            system_messageAdapter = gson.getAdapter(SystemMessage.class);
        }
		
		@Override
		public ErrorResponse read(JsonReader reader) throws IOException {
			reader.beginObject();
			ErrorResponse response = new ErrorResponse();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if ("error".equals(name)) {
					response.error = errorAdapter.read(reader);
				} else if ("system_message".equals(name)) {
					response.system_message = system_messageAdapter.read(reader);
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			return response;
		}

		@Override
		public void write(JsonWriter writer, ErrorResponse response) throws IOException {
			writer.beginObject();
				writer.name("error");
				errorAdapter.write(writer, response.error);
                writer.name("system_message");
                system_messageAdapter.write(writer, response.system_message);
            writer.endObject();
		}
		
	}
}
