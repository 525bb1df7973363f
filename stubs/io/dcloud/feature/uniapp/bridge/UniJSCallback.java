package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

/**
 * Stand-in for the uni-app runtime's callback type; it is a {@link JSCallback}.
 */
public interface UniJSCallback extends JSCallback {
}
