/* Stand-in for Google Cloud Messaging (stubs/, see README): called members only; sends nothing. */
package com.google.android.gms.iid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Issues one token per sender for this app instance, until it is deleted; a new token needs a
 * connected network.
 */
public class InstanceID {
    private static final InstanceID _instance = new InstanceID();
    private final String _id = UUID.randomUUID().toString();
    private final Map<String, String> _tokens = new HashMap<>();
    private Context _context;

    public static InstanceID getInstance(Context context) {
        _instance._context = context.getApplicationContext();
        return _instance;
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        String key = authorizedEntity + "/" + scope;
        if (!_tokens.containsKey(key)) {
            NetworkInfo network = _context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                throw new IOException("SERVICE_NOT_AVAILABLE");
            }
            _tokens.put(key, _id + ":" + authorizedEntity);
        }
        return _tokens.get(key);
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        _tokens.remove(authorizedEntity + "/" + scope);
    }
}
