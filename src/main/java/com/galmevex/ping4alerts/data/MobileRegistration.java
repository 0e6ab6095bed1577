package com.galmevex.ping4alerts.data;

import com.google.gson.annotations.Expose;

/**
 * The registration the server answers to a POST or PUT of the device's details. Its cookie is the
 * mobile registration id (mrid) that later requests put in their URLs.
 */
public class MobileRegistration {

    @Expose
    String cookie;

    public String getCookie() {
        return cookie;
    }
}
