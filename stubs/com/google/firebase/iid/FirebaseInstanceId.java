// Stand-in for Firebase's FirebaseInstanceId (Google's servers): the instance id and messaging
// token are made on the phone, once per process, from random bytes, and kept.
package com.google.firebase.iid;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final SecureRandom random = new SecureRandom();
    private final String id;
    private final String token;

    private FirebaseInstanceId() {
        id = randomText(8);
        token = id + ":" + randomText(105);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String currentId = id;
        final String currentToken = token;
        // Returns a task that is already complete, unlike Firebase, whose task may complete later
        // after contacting its servers.
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return currentId;
            }

            @Override
            public String getToken() {
                return currentToken;
            }
        });
    }

    private String randomText(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
