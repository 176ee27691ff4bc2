/*
 * Carries a phone string and the id stored under "facebook_id". It travels through Android Parcels
 * as a Parcelable and to and from JSON through the nested TypeAdapter. The JSON key differs from
 * the field name facebookId, so the adapter maps the name by hand in both directions.
 */
package com.brateria.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;

public class PhoneResponse implements Parcelable {

    /**
     * Rebuilds instances through the Parcel constructor, which reads the two strings in the order
     * writeToParcel wrote them.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public PhoneResponse createFromParcel(Parcel source) {
            return new PhoneResponse(source);
        }

        @Override
        public PhoneResponse[] newArray(int size) {
            return new PhoneResponse[size];
        }
    };
    // phone
    private String phone;
    // facebook id
    private String facebookId;

    private PhoneResponse(String phone, String facebookId) {
        this.phone = phone;
        this.facebookId = facebookId;
    }

    /**
     * Used by the TypeAdapter's read. Because it is private, outside code gets instances from a
     * Parcel or from JSON.
     */
    private PhoneResponse() {
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    /**
     * Returns 0, meaning the parcel carries no special objects such as file descriptors.
     */
    @Override public int describeContents() {
        return 0;
    }

    public PhoneResponse(Parcel source) {
        this.phone = source.readString();
        this.facebookId = source.readString();
    }

    /**
     * The write order, phone then facebookId, must match the read order in the Parcel constructor;
     * swapping either side would swap the two values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.phone);
        dest.writeString(this.facebookId);
    }

    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<PhoneResponse> {

        public TypeAdapter(Gson gson) {
        }

        @Override public void write(JsonWriter jsonWriter,
                                    PhoneResponse value) throws IOException {

            jsonWriter.beginObject();
            jsonWriter.name("phone").value(value.phone);
            jsonWriter.name("facebook_id").value(value.facebookId);
            jsonWriter.endObject();
        }

        @Override public PhoneResponse read(JsonReader jsonReader) throws IOException {

            jsonReader.beginObject();
            PhoneResponse instance = new PhoneResponse();

            while (jsonReader.hasNext()) {
                String nextName = jsonReader.nextName();

                if ("phone".equals(nextName)) {
                    instance.phone = optString(jsonReader, instance.phone);

                } else if ("facebook_id".equals(nextName)) {
                    instance.facebookId = optString(jsonReader, instance.facebookId);
                } else {
                    jsonReader.skipValue();
                }
            }

            jsonReader.endObject();
            return instance;
        }
    }

}
