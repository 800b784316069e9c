/*
 * Stand-in for the GCM client library (not served here): checkManifest checks that the
 * manifest has a receiver for the package's c2dm RECEIVE broadcast.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {

    public static void checkManifest(Context context) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
            throw new IllegalStateException("No receiver for the c2dm RECEIVE intent in " + context.getPackageName());
        }
    }
}
