/*
 * A Volley request that turns the response body into an instance of a caller-given class with Gson
 * rather than a raw JSON object. The body string and listeners go to Volley's JsonRequest.
 * parseNetworkResponse decodes the bytes using the response's charset, maps them to mResponseClass
 * and attaches cache headers.
 */
package com.galmevex.ping4alerts.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GsonRequest<T> extends JsonRequest<T> {
	private static final Logger log = LoggerFactory.getLogger(GsonRequest.class);

	/**
	 * Target type for Gson, fixed at construction.
	 */
	Class<T> mResponseClass;
    public GsonRequest(int method, String url, String requestBody, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        this.mResponseClass = clazz;
    }
    
    /**
     * @see com.android.volley.Request#parseNetworkResponse(com.android.volley.NetworkResponse)
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
        	// parseCharset falls back to ISO-8859-1 when the Content-Type header names no charset.
        	String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        	Gson gson = new GsonBuilder()
	    	.create();
            return Response.success(gson.fromJson(json, mResponseClass), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Encoding and JSON syntax failures both become a ParseError, which Volley passes to
            // the error listener.
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

}
