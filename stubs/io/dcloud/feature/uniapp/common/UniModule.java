/*
 * Stand-in for the uni-app host's module base class (DCloud's uni-app runtime, not served by any registry we reach):
 * the host sets the instance the module runs in and passes the results of the Activities a module starts on to
 * onActivityResult.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public class UniModule {
    /** The page instance the module runs in; the host sets it. */
    public AbsSDKInstance mUniSDKInstance;

    /** The host passes on each Activity result here; a module that started nothing has nothing to do. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
