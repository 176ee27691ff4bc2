/*
 * Describes a pin drawn on a map: icon, title, subtitle, label and color strings plus a position
 * array, with value equality over all six fields. The nested TypeAdapter converts a pin to and
 * from a JSON object. It hands the position array to the double array adapter obtained from the
 * Gson instance passed at construction. copy() yields a separate pin object holding the same
 * values.
 */
package com.brateria.model.map;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;
import java.util.Arrays;

public class MapPin {
    private String icon;
    private String title;
    private String subtitle;
    private String label;
    private String color;
    private double[] position;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public int hashCode() {
        int result = icon != null ? icon.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (position != null ? Arrays.hashCode(position) : 0);
        result = 31 * result + (subtitle != null ? subtitle.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MapPin mapPin = (MapPin) o;

        if (icon != null ? !icon.equals(mapPin.icon) : mapPin.icon != null) return false;
        if (title != null ? !title.equals(mapPin.title) : mapPin.title != null) return false;
        if (label != null ? !label.equals(mapPin.label) : mapPin.label != null) return false;
        if (color != null ? !color.equals(mapPin.color) : mapPin.color != null) return false;
        if (!Arrays.equals(position, mapPin.position)) return false;
        return !(subtitle != null ? !subtitle.equals(mapPin.subtitle) : mapPin.subtitle != null);

    }

    public double[] getPosition() {
        return position;
    }

    public void setPosition(double[] position) {
        this.position = position;
    }

    /**
     * Shallow copy: the strings are immutable, but the position array is shared, so writing into
     * copy.getPosition() also changes this pin.
     */
    public MapPin copy() {
        MapPin copy = new MapPin();
        copy.icon = icon;
        copy.title = title;
        copy.subtitle = subtitle;
        copy.label = label;
        copy.color = color;
        copy.position = position;
        return copy;
    }


    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<MapPin> {
        private final com.google.gson.TypeAdapter<double[]> positionAdapter;

        /**
         * The double array adapter is looked up once here and reused for every read and write.
         */
        public TypeAdapter(Gson gson) {
            positionAdapter = gson.getAdapter(double[].class);
        }


        @Override
        public MapPin read(JsonReader jsonReader) throws IOException {
            jsonReader.beginObject();
            MapPin pin = new MapPin();
            while (jsonReader.hasNext()) {
                String next = jsonReader.nextName();
                if ("icon".equals(next)) {
                    pin.icon = optString(jsonReader, pin.icon);
                } else if ("title".equals(next)) {
                    pin.title = optString(jsonReader, pin.title);
                } else if ("subtitle".equals(next)) {
                    pin.subtitle = optString(jsonReader, pin.subtitle);
                } else if ("label".equals(next)) {
                    pin.label = optString(jsonReader, pin.label);
                } else if ("color".equals(next)) {
                    pin.color = optString(jsonReader, pin.color);
                } else if ("position".equals(next)) {
                    pin.position = positionAdapter.read(jsonReader);
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
            return pin;
        }

        @Override
        public void write(JsonWriter jsonWriter, MapPin pin) throws IOException {
            jsonWriter.beginObject();
            jsonWriter.name("icon").value(pin.icon);
            jsonWriter.name("title").value(pin.title);
            jsonWriter.name("subtitle").value(pin.subtitle);
            jsonWriter.name("label").value(pin.label);
            jsonWriter.name("color").value(pin.color);
            jsonWriter.name("position");
            positionAdapter.write(jsonWriter, pin.position);
            jsonWriter.endObject();
        }
    }
}
