package io.dcloud.feature.uniapp;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the uni-app runtime that loads the native plugins into a page. It creates each
 * module registered in assets/dcloud_uniplugins.json once, gives it this instance, calls its JS
 * methods by name on the calling thread, and hands the host activity's results and lifecycle to
 * every module it created.
 */
public class UniSDKInstance {
    private final Context context;
    private final Map<String, UniModule> modules = new LinkedHashMap<>();

    public UniSDKInstance(Context context) throws Exception {
        this.context = context;
        try (InputStream in = context.getAssets().open("dcloud_uniplugins.json")) {
            JSONObject config = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Object group : config.getJSONArray("nativePlugins")) {
                for (Object item : ((JSONObject) group).getJSONArray("plugins")) {
                    JSONObject plugin = (JSONObject) item;
                    if ("module".equals(plugin.getString("type"))) {
                        UniModule module = (UniModule) Class.forName(plugin.getString("class"))
                                .getDeclaredConstructor().newInstance();
                        module.mUniSDKInstance = this;
                        modules.put(plugin.getString("name"), module);
                    }
                }
            }
        }
    }

    public Context getContext() {
        return context;
    }

    public UniModule getModule(String name) {
        return modules.get(name);
    }

    /**
     * What a page's uni.requireNativePlugin(module)[method](args...) does: JSON objects, strings
     * and callbacks go to the method marked for JS under that name.
     */
    public void call(String module, String method, Object... args) throws Exception {
        UniModule target = modules.get(module);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method)
                    && (m.isAnnotationPresent(JSMethod.class) || m.isAnnotationPresent(UniJSMethod.class))) {
                m.invoke(target, args);
                return;
            }
        }
        throw new NoSuchMethodException(module + "." + method);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        modules.values().forEach(module -> module.onActivityResult(requestCode, resultCode, data));
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        modules.values().forEach(module -> module.onRequestPermissionsResult(requestCode, permissions, grantResults));
    }

    public void onActivityResume() {
        modules.values().forEach(module -> module.onActivityResume());
    }

    public void onActivityDestroy() {
        modules.values().forEach(module -> module.onActivityDestroy());
    }
}
