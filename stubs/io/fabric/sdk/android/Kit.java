// Stand-in for Fabric's Kit (io.fabric.sdk.android, a crash-reporting SDK not served by any
// registry): a plain base class that does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
