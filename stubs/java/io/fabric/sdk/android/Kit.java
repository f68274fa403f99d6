/*
 * Stand-in for Fabric's Kit: something Fabric.with starts once.
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected abstract void start(Context context);
}
