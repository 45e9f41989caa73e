package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric crash-reporting SDK, which is not served: starting it with its kits
 * does nothing, so no report leaves the app.
 */
public class Fabric {

    private Fabric() {
    }

    /**
     * Returns void, unlike Fabric, whose with returns the Fabric instance.
     */
    public static void with(Context context, Object... kits) {
    }
}
