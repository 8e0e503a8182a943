/*
 * Stand-in for the uni-app host's page instance (DCloud's uni-app runtime, not served by any registry we reach): it
 * only gives the module the Context the host page runs in, which is the host Activity.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class AbsSDKInstance {
    private final Context context;

    public AbsSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
