// Stands in for Google Cloud Messaging registration (play-services-gcm is not served).
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Registration without a server: the registration id is the hex SHA-256 of the app's package
 * name and the sender ids, so it is the same for the same app and senders and differs otherwise.
 */
public class GoogleCloudMessaging {

    private final String mPackageName;

    private GoogleCloudMessaging(String packageName) {
        mPackageName = packageName;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getPackageName());
    }

    /**
     * @return a registration id derived from the package name and senderIds
     * @throws IOException "INVALID_SENDER" when no sender id is given
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        StringBuilder source = new StringBuilder(mPackageName);
        for (String senderId : senderIds) {
            source.append('\n').append(senderId);
        }
        try {
            // The id is computed locally in this stub, unlike GCM, whose register blocks on a
            // network call to Google's servers and returns the id they assign.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(source.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
