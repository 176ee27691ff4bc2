/*
 * Models a map attached to a post: a center position, an expiry time, a recorded path of vertices,
 * a zoom level and a pin. Getters and setters expose the raw fields, except that getZoom() applies
 * a default and an upper bound while getZoomInternal() returns the stored value. The nested
 * TypeAdapter reads and writes the object as JSON. It obtains adapters for the center array, the
 * expiry Date, the vertex list and the pin from the Gson instance it is built with, so vertices
 * and pins use whatever adapters that instance resolves.
 */
package com.brateria.model.map;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class PostMap {
    private double[] center;
    private Date expires;
    private List<PathVertex> path;
    private Integer zoom;
    private MapPin pin;

    public double[] getCenter() {
        return center;
    }

    public void setCenter(double[] center) {
        this.center = center;
    }

    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public List<PathVertex> getPath() {
        return path;
    }

    public void setPath(List<PathVertex> path) {
        this.path = path;
    }

    // Defaults to 13 when unset and never exceeds 28.
    public Integer getZoom() {
        // For example, a stored 40 yields 28 and a stored 5 yields 5.
        return zoom == null ? 13 : Math.min(zoom, 28);
    }

    /**
     * Returns the stored value, which is null when unset. Unlike getZoom(), this tells an explicit
     * 13 apart from no zoom.
     */
    public Integer getZoomInternal() {
        return zoom;
    }

    public void setZoom(Integer zoom) {
        this.zoom = zoom;
    }

    public MapPin getPin() {
        return pin;
    }

    public void setPin(MapPin pin) {
        this.pin = pin;
    }

    @Override
    public int hashCode() {
        int result = 31 + Arrays.hashCode(center);
        result = 31 * result + (expires == null ? 0 : expires.hashCode());
        result = 31 * result + (path == null ? 0 : path.hashCode());
        result = 31 * result + (pin == null ? 0 : pin.hashCode());
        result = 31 * result + (zoom == null ? 0 : zoom.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PostMap other = (PostMap) obj;
        if (!Arrays.equals(center, other.center))
            return false;
        if (expires == null) {
            if (other.expires != null)
                return false;
        } else if (!expires.equals(other.expires))
            return false;
        if (path == null) {
            if (other.path != null)
                return false;
        } else if (!path.equals(other.path))
            return false;
        if (pin == null) {
            if (other.pin != null)
                return false;
        } else if (!pin.equals(other.pin))
            return false;
        if (zoom == null) {
            if (other.zoom != null)
                return false;
        } else if (!zoom.equals(other.zoom))
            return false;
        return true;
    }

    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<PostMap> {
        private final com.google.gson.TypeAdapter<double[]> centerAdapter;
        private final com.google.gson.TypeAdapter<Date> expiresAdapter;
        private final com.google.gson.TypeAdapter<List<PathVertex>> pathAdapter;
        private final com.google.gson.TypeAdapter<MapPin> pinAdapter;

        public TypeAdapter(Gson gson) {
            centerAdapter = gson.getAdapter(double[].class);
            expiresAdapter = gson.getAdapter(Date.class);
            // Requests an adapter for a list whose element type is PathVertex, matching the
            // declared field type List<PathVertex>.
            pathAdapter = gson.getAdapter(GsonUtils.staticTypeToken(List.class, PathVertex.class));
            pinAdapter = gson.getAdapter(MapPin.class);
        }

        @Override
        public PostMap read(JsonReader jsonReader) throws IOException {
            jsonReader.beginObject();
            final PostMap postMap = new PostMap();
            while (jsonReader.hasNext()) {
                String next = jsonReader.nextName();
                if ("zoom".equals(next)) {
                    postMap.zoom = optInteger(jsonReader, postMap.zoom);
                } else if ("center".equals(next)) {
                    postMap.center = centerAdapter.read(jsonReader);
                } else if ("expires".equals(next)) {
                    postMap.expires = expiresAdapter.read(jsonReader);
                } else if ("path".equals(next)) {
                    postMap.path = pathAdapter.read(jsonReader);
                } else if ("pin".equals(next)) {
                    postMap.pin = pinAdapter.read(jsonReader);
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
            return postMap;
        }

        @Override
        public void write(JsonWriter jsonWriter, PostMap postMap) throws IOException {
            jsonWriter.beginObject();
            if (postMap.zoom != null) {
                jsonWriter.name("zoom").value(postMap.zoom);
            }
            jsonWriter.name("center");
            centerAdapter.write(jsonWriter, postMap.center);
            jsonWriter.name("expires");
            expiresAdapter.write(jsonWriter, postMap.expires);
            jsonWriter.name("path");
            pathAdapter.write(jsonWriter, postMap.path);
            jsonWriter.name("pin");
            pinAdapter.write(jsonWriter, postMap.pin);
            jsonWriter.endObject();
        }
    }
}
