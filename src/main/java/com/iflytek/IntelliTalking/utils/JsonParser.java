/*
 * Turns a wake-up keyword into a compact JSON string for sending, or gives null when there is
 * nothing to send.
 */
package com.iflytek.IntelliTalking.utils;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 结果文本的组装
 */
public class JsonParser {

    private static final String TAG = "JsonParser";

    /**
     * 唤醒结果：与点歌、音量结果同一格式的 JSON；唤醒词为空时返回 null，调用方不发送
     */
    public static String parseWakeUpResult(String keyword) {
        // TextUtils.isEmpty is true for both null and "", so neither case reaches the JSON build.
        if (TextUtils.isEmpty(keyword)) {
            return null;
        }
        try {
            JSONObject wakeUpJson = new JSONObject();
            wakeUpJson.put("domain", "wakeup");
            wakeUpJson.put("raw_text", keyword);
            wakeUpJson.put("ls", true);
            return wakeUpJson.toString();
        } catch (JSONException e) {
            // A failed put is only logged, and the caller gets null.
            Log.i(TAG, "组装唤醒结果失败" + e);
            return null;
        }
    }
}
