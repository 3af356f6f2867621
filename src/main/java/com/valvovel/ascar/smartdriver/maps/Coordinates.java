/*
 * Holds one latitude/longitude pair produced by geocoding.
 */
package com.valvovel.ascar.smartdriver.maps;

/**
 * The fields are boxed but can only be set from primitives in the constructor, so a built instance
 * never holds null.
 */
public class Coordinates {
    private Double latitude;
    private Double longitude;

    public Coordinates(double lat, double lng) {
        latitude = lat;
        longitude = lng;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
