/*
 * Converts between fastjson objects and Android Bundles, and between Bitmaps and strings that hold
 * either an image file path or Base64 image data.
 */
package com.velrotor.screenrecorder.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ConvertUtil {

    /**
     * Only boolean, byte, short, int, long, float, double and String values are copied. Nested
     * objects, arrays and null values are dropped, and a null object gives an empty Bundle.
     */
    public static Bundle convertToBundle(JSONObject object){

        Bundle bundle = new Bundle();
        if (null != object){
            for (String key : object.keySet()) {
                Object value = object.get(key);
                if (value instanceof Boolean){
                    bundle.putBoolean(key, object.getBooleanValue(key));
                } else if (value instanceof Byte){
                    bundle.putByte(key, object.getByteValue(key));
                } else if (value instanceof Short){
                    bundle.putShort(key, object.getShortValue(key));
                } else if (value instanceof Integer){
                    bundle.putInt(key, object.getIntValue(key));
                } else if (value instanceof Long){
                    bundle.putLong(key, object.getLongValue(key));
                } else if (value instanceof Float){
                    bundle.putFloat(key, object.getFloatValue(key));
                } else if (value instanceof Double){
                    bundle.putDouble(key, object.getDoubleValue(key));
                } else if (value instanceof String){
                    bundle.putString(key, object.getString(key));
                }
            }
        }
        return bundle;
    }

    /**
     * Copies every value as it is, without type checks; a null bundle gives an empty object.
     */
    public static JSONObject convertBundle(Bundle bundle){
        JSONObject object = new JSONObject();
        if (null != bundle){
            for (String key : bundle.keySet()) {
                object.put(key, bundle.get(key));
            }
        }
        return object;
    }

    /**
     * A path ending in .png, .jpg or .jpeg, in any letter case, is read as a file, so "Shot.JPG"
     * goes to decodeFile. Anything else is decoded as Base64, and null or empty input returns
     * null.
     */
    public static Bitmap convertToBitmap(String path) {

        if (!TextUtils.isEmpty(path)){
            String pathLower = path.toLowerCase();
            if (pathLower.endsWith(".png")
                    || pathLower.endsWith(".jpg")
                    || pathLower.endsWith(".jpeg")){
                // 绝对路径
                return BitmapFactory.decodeFile(path);
            } else {
                // base64Data
                byte[] data = Base64.decode(path, Base64.DEFAULT);
                // decodeByteArray returns null when the decoded bytes are not an image.
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        }
        return null;
    }

    /**
     * Encodes the bitmap as a JPEG at quality 100, then as Base64 with DEFAULT flags, which
     * inserts line breaks and adds no data-URI prefix. Returns null for a null bitmap or on an
     * IOException.
     */
    public static String convertBitmap(Bitmap bitmap) {

        ByteArrayOutputStream outputStream = null;
        String sign = null;

        if (null != bitmap) {
            try {
                outputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
                // Reading the bytes after close works because closing a ByteArrayOutputStream
                // leaves its contents intact.
                sign = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing a second time is harmless for the same reason.
                try {
                    if (null != outputStream){
                        outputStream.flush();
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sign;
    }
}
