/*
 * Stand-in for the uni-app host's callback to a JavaScript caller (DCloud's uni-app runtime, not served by any
 * registry we reach): the module hands it the result for the script.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
