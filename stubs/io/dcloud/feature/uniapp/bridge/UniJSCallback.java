// Stand-in for the uni-app runtime that hosts this module.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
