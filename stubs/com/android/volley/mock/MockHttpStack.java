// Stand-in for Volley's test MockHttpStack (not in Volley's release): no request leaves the phone;
// each one is recorded and then fails with an IOException (Volley reports NoConnectionError).
package com.android.volley.mock;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MockHttpStack extends BaseHttpStack {
    private String lastUrl;
    private Map<String, String> lastHeaders;
    private byte[] lastPostBody;

    @Override
    public synchronized HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        lastUrl = request.getUrl();
        lastHeaders = new HashMap<>(request.getHeaders());
        lastHeaders.putAll(additionalHeaders);
        lastPostBody = request.getBody();
        throw new IOException("MockHttpStack: no network for " + lastUrl);
    }

    public synchronized String getLastUrl() {
        return lastUrl;
    }

    public synchronized Map<String, String> getLastHeaders() {
        return lastHeaders;
    }

    public synchronized byte[] getLastPostBody() {
        return lastPostBody;
    }
}
