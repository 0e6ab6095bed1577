// Stand-in for Firebase's InstanceIdResult (Google's servers): this app instance's id and its
// messaging token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
