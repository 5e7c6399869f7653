/*
 * Joins streaming dictation results into the sentence so far. Each result's words are kept under
 * its sn, and the segments are concatenated in sn order. The state is static and shared by all
 * callers until a result with ls true clears it.
 */
package com.iflytek.IntelliTalking.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * 流式听写（iat）结果的拼接
 */
public class StreamingAsrUtil {

    // 按 sn 保存的各段文本，直到最后一个结果（ls 为 true）
    private static final Map<Integer, String> segments = new TreeMap<>();

    /**
     * 返回到目前为止的整句文本：pgs 为 rpl 时，先去掉 rg 指定的各段
     */
    public static synchronized String processIATResult(JSONObject textObj) {
        // For pgs rpl, the segments numbered rg[0] through rg[1] inclusive are dropped before the
        // new one is stored. For example, rg [2,3] followed by sn 4 replaces segments 2 and 3 with
        // segment 4.
        if ("rpl".equals(textObj.getString("pgs"))) {
            JSONArray rg = textObj.getJSONArray("rg");
            for (int sn = rg.getIntValue(0); sn <= rg.getIntValue(1); sn++) {
                segments.remove(sn);
            }
        }
        StringBuilder words = new StringBuilder();
        JSONArray ws = textObj.getJSONArray("ws");
        for (int i = 0; ws != null && i < ws.size(); i++) {
            JSONArray cw = ws.getJSONObject(i).getJSONArray("cw");
            // Only the first candidate of each word is used, and words with no candidates add
            // nothing.
            if (cw != null && !cw.isEmpty()) {
                words.append(cw.getJSONObject(0).getString("w"));
            }
        }
        segments.put(textObj.getIntValue("sn"), words.toString());
        StringBuilder text = new StringBuilder();
        for (String segment : segments.values()) {
            text.append(segment);
        }
        // The map is cleared after the text is built, so the final call still returns the whole
        // sentence and the next call starts empty.
        if (textObj.getBooleanValue("ls")) {
            segments.clear();
        }
        return text.toString();
    }
}
