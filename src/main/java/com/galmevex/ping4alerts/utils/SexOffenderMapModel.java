/*
 * Holds one map marker's position, title, snippet and link. Only the link can change after
 * construction, through setUrl. The constructor takes latitude and longitude first, before the
 * strings.
 */
package com.galmevex.ping4alerts.utils;

public class SexOffenderMapModel {
    String title;
    String snippet;
    double lat;
    double lon;
    String url;

    public SexOffenderMapModel(double latitude, double longitude, String title, String snippet, String url) {
        this.title = title;
        this.snippet = snippet;
        this.lat = latitude;
        this.lon = longitude;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
