// Stand-in for FreeReflection's me.weishu.reflection.Reflection (the hidden-API unsealing library, not served by a
// registry this build reaches). Nothing in the project calls a hidden API, so there is nothing to unseal.
package me.weishu.reflection;

import android.content.Context;

public class Reflection {

    /**
     * Answers success (0), as the library does once hidden APIs are reachable.
     */
    public static int unseal(Context context) {
        return 0;
    }
}
