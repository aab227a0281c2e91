/*
 * Holds origin, destination and customer coordinates as strings, filled in by callers.
 */
package com.telrolia.mubeng.model;

public class RoutePoints {

    public String originLat;
    public String originLng;
    public String destinationLat;
    public String destinationLng;
    public String customerLat;
    public String customerLng;

    public RoutePoints() {
    }

}
