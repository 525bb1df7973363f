package com.taobao.weex.bridge;

/**
 * Stand-in for the uni-app (weex) runtime's callback: the JS function a module answers through.
 */
public interface JSCallback {
    void invoke(Object data);

    /** The runtime keeps the JS function for further answers; the answer itself goes out alike. */
    default void invokeAndKeepAlive(Object data) {
        invoke(data);
    }
}
