// Stand-in for the weex host's module base class (com.taobao.weex.common.WXModule): the host sets
// the page instance a module belongs to.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
