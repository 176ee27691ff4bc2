/*
 * Holds one fixed test position: an id, latitude, longitude and accuracy, set once in a
 * constructor and exposed as final public fields.
 */
package com.brateria.location;

/**
 * This class contains the coordinates of a test location.
 */
public class TestLocation {

    public final String Id;
    public final double Latitude;
    public final double Longitude;
    public final float Accuracy;

    public TestLocation(String id, double latitude, double longitude, float accuracy) {
        this.Id = id;
        this.Latitude = latitude;
        this.Longitude = longitude;
        this.Accuracy = accuracy;
    }

    /**
     * Defaults to id test and accuracy 3.
     */
    public TestLocation() {
        Id = "test";
        Latitude = 37.4199338;
        Longitude = -122.0818539;
        Accuracy = 3;
    }
}
