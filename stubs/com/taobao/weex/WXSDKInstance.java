// Stand-in for the weex host's page instance (com.taobao.weex.WXSDKInstance): only the context it
// hands to its modules.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
