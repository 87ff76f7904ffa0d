// Stand-in for Crashlytics (com.crashlytics.android, a crash-reporting SDK not served by any
// registry): a Kit that does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
