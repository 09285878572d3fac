/* Stand-in for Google Cloud Messaging (stubs/, see README): called members only; sends nothing. */
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Issues one token per sender for this app instance, until it is deleted.
 */
public class InstanceID {
    private static final InstanceID _instance = new InstanceID();
    private final String _id = UUID.randomUUID().toString();
    private final Map<String, String> _tokens = new HashMap<>();

    public static InstanceID getInstance(Context context) {
        return _instance;
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        String key = authorizedEntity + "/" + scope;
        if (!_tokens.containsKey(key)) {
            _tokens.put(key, _id + ":" + authorizedEntity);
        }
        return _tokens.get(key);
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        _tokens.remove(authorizedEntity + "/" + scope);
    }
}
