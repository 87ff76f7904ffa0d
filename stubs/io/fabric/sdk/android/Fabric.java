// Stand-in for Fabric (io.fabric.sdk.android, a crash-reporting SDK not served by any registry):
// with() accepts the kits and reports nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
        // No crash reporting service here.
    }
}
