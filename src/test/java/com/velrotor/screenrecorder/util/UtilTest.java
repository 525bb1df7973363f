/*
 * Tests ConvertUtil's conversions between JSONObject and Bundle, and between Bitmap and base64
 * text or image files. It also tests the payload shapes CallbackUtil sends to one-shot and
 * keep-alive callbacks.
 */
package com.velrotor.screenrecorder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void jsonToBundleAndBackKeepsPrimitivesOnly() {
        JSONObject json = JSON.parseObject("{flag:true,count:3,big:12345678901,name:'x',nested:{a:1},list:[1]}");
        json.put("ratio", 1.5d);
        Bundle bundle = ConvertUtil.convertToBundle(json);
        // Seven keys go in, counting ratio, but only five survive. The nested object and the list
        // are dropped, and the large number stays a long.
        assertEquals(5, bundle.size());
        assertEquals(12345678901L, bundle.getLong("big"));
        json.remove("nested");
        json.remove("list");
        // Once the two dropped keys are removed, the map read back from the Bundle equals the
        // original.
        assertEquals(json, ConvertUtil.convertBundle(bundle));
    }

    @Test
    public void bitmapGoesThroughBase64AndFiles() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        Bitmap decoded = ConvertUtil.convertToBitmap(ConvertUtil.convertBitmap(bitmap));
        assertEquals(30, decoded.getWidth());
        assertEquals(20, decoded.getHeight());

        for (String name : new String[]{"a.PNG", "b.jpg", "c.Jpeg"}) {
            // createTempFile uses name as the suffix, so PNG bytes end up under .PNG, .jpg and
            // .Jpeg endings. Decoding must succeed for each.
            File file = File.createTempFile("shot", name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            assertEquals(name, 20, ConvertUtil.convertToBitmap(file.getPath()).getHeight());
        }
        // An empty path and a null bitmap both give null instead of throwing.
        assertNull(ConvertUtil.convertToBitmap(""));
        assertNull(ConvertUtil.convertBitmap(null));
    }

    @Test
    public void callbackPayloads() {
        List<Object> replies = new ArrayList<>();
        JSCallback callback = replies::add;
        CallbackUtil.onCallback(2, null, callback);
        CallbackUtil.onCallback("onSuccess", "file", callback);
        CallbackUtil.onCallback(false, 7, callback);
        CallbackUtil.onCallback("ignored", null, null);
        // An int key gives {code}, a String gives {type, data}, and a boolean gives {result,
        // data}. Null data is left out. A null callback is skipped without error.
        assertEquals(JSON.parseArray("[{code:2},{type:'onSuccess',data:'file'},{result:false,data:7}]"), replies);
    }

    @Test
    public void keepAliveReachesEveryCallbackOfTheList() {
        List<Object> kept = new ArrayList<>();
        class Recording implements JSCallback {
            public void invoke(Object data) {
                // Fails the test if the one-shot invoke is used instead of the keep-alive call.
                throw new AssertionError("one-shot invoke");
            }

            public void invokeAndKeepAlive(Object data) {
                kept.add(data);
            }
        }
        CallbackUtil.onKeepAliveCallbacks("progress", 50, Arrays.asList(new Recording(), new Recording()));
        CallbackUtil.onKeepAliveCallbacks("progress", 60, null);
        // Each of the two callbacks got the 50 payload once. The call with a null list added
        // nothing.
        assertEquals(JSON.parseArray("[{type:'progress',data:50},{type:'progress',data:50}]"), kept);
    }
}
