/*
 * Wraps a value in a fastjson object under one tag key, which is "code", "type" or "result"
 * depending on the overload, and sends it to JavaScript callbacks. "data" is added only when data
 * is not null, and a null callback means nothing is sent.
 */
package com.velrotor.screenrecorder.util;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import java.util.List;

public class CallbackUtil {

    public static void onCallback(int code, Object data, JSCallback jsCallback){

        if (null != jsCallback) {
            JSONObject object = new JSONObject();
            object.put("code", code);
            if (null != data){
                object.put("data", data);
            }
            jsCallback.invoke(object);
        }
    }

    public static void onCallback(String type, Object data, JSCallback jsCallback){

        if (null != jsCallback) {
            JSONObject object = new JSONObject();
            object.put("type", type);
            if (null != data){
                object.put("data", data);
            }
            jsCallback.invoke(object);
        }
    }

    public static void onCallback(boolean result, Object data, JSCallback jsCallback){

        if (null != jsCallback) {
            JSONObject object = new JSONObject();
            object.put("result", result);
            if (null != data){
                object.put("data", data);
            }
            jsCallback.invoke(object);
        }
    }

    /**
     * invokeAndKeepAlive keeps the callback usable for later events, unlike the plain invoke used
     * by the overloads above.
     */
    public static void onKeepAliveCallback(String type, Object data, JSCallback jsCallback){
        if (null != jsCallback) {
            JSONObject object = new JSONObject();
            object.put("type", type);
            if (null != data){
                object.put("data", data);
            }
            jsCallback.invokeAndKeepAlive(object);
        }
    }

    /**
     * Sends the same message to each callback in the list; a null or empty list sends nothing.
     */
    public static void onKeepAliveCallbacks(String type, Object data, List<JSCallback> jsCbs){

        if (null != jsCbs && jsCbs.size() > 0){
            for (JSCallback jsCallback : jsCbs) {
                onKeepAliveCallback(type, data, jsCallback);
            }
        }
    }
}
