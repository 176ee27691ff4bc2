/*
 * Represents one point of a recorded path: a position array, the time it was taken and a speed,
 * compared by value. The nested TypeAdapter reads and writes it as a JSON object, using the Date
 * and double array adapters of the Gson instance it is built with.
 */
package com.brateria.model.map;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

public class PathVertex {
    private double[] position;
    private Date at;
    private double speed;

    public double[] getPosition() {
        return position;
    }

    public void setPosition(double[] position) {
        this.position = position;
    }

    public Date getAt() {
        return at;
    }

    public void setAt(Date at) {
        this.at = at;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        long result = 1;
        result = prime * result + ((at == null) ? 0 : at.hashCode());
        result = prime * result + Arrays.hashCode(position);
        result = prime * result + Double.doubleToLongBits(speed);
        return (int) result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PathVertex other = (PathVertex) obj;
        if (at == null) {
            if (other.at != null)
                return false;
        } else if (!at.equals(other.at))
            return false;
        if (!Arrays.equals(position, other.position))
            return false;
        if (Double.doubleToLongBits(speed) != Double.doubleToLongBits(other.speed))
            return false;
        return true;
    }


    public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<PathVertex> {
        private final com.google.gson.TypeAdapter<Date> atAdapter;
        private final com.google.gson.TypeAdapter<double[]> positionAdapter;

        public TypeAdapter(Gson gson) {
            atAdapter = gson.getAdapter(Date.class);
            positionAdapter = gson.getAdapter(double[].class);
        }

        @Override
        public PathVertex read(JsonReader jsonReader) throws IOException {
            jsonReader.beginObject();
            PathVertex pathVertex = new PathVertex();
            while (jsonReader.hasNext()) {
                String next = jsonReader.nextName();
                if ("at".equals(next)) {
                    pathVertex.at = atAdapter.read(jsonReader);
                } else if ("position".equals(next)) {
                    pathVertex.position = positionAdapter.read(jsonReader);
                } else if ("speed".equals(next)) {
                    pathVertex.speed = optDouble(jsonReader, pathVertex.speed);
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
            return pathVertex;
        }

        @Override
        public void write(JsonWriter jsonWriter, PathVertex pathVertex) throws IOException {
            jsonWriter.beginObject();
            jsonWriter.name("at");
            atAdapter.write(jsonWriter, pathVertex.at);
            jsonWriter.name("position");
            positionAdapter.write(jsonWriter, pathVertex.position);
            jsonWriter.name("speed").value(pathVertex.speed);
            jsonWriter.endObject();
        }
    }

}
