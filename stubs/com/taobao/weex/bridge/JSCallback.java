// Stand-in for the weex host's script callback (com.taobao.weex.bridge.JSCallback).
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Hands data to the script once. */
    void invoke(Object data);
}
