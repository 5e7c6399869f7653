/*
 * Reads audio bytes as text lines. Each non-empty line alternates between a wake-up event (type 4)
 * that moves the state to working and a type 1 result that carries the line as intent text and
 * returns the state to ready. Events reach the listener until destroy clears it. Messages other
 * than type 2 with data are ignored.
 */
package com.iflytek.aiui;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.aiui.constant.InternalConstant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 替身：AIUI SDK 的 AIUIAgent 及其云端（无语音引擎，见 README）。
 * 写入的音频按 UTF-8 文本读，每行（以 '\n' 结尾）是一句话：就绪时听作唤醒词，
 * 工作中听作请求，回一个只带识别文本的语义结果（无语义引擎，所以没有 category）。
 */
public class AIUIAgent {
    private static final int STATE_READY = 2;
    private static final int STATE_WORKING = 3;
    private static final Map<String, String> systemInfo = Collections.synchronizedMap(new HashMap<>());

    private final String params;
    private volatile AIUIListener listener;
    private int state = STATE_READY;
    private int sidCount = 0;
    // 跨多次写入、尚未读到行尾的字节
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    private AIUIAgent(String params, AIUIListener listener) {
        this.params = params;
        this.listener = listener;
    }

    public static void setSystemInfo(String key, String value) {
        systemInfo.put(key, value);
    }

    public static AIUIAgent createAgent(Context context, String params, AIUIListener listener) {
        AIUIAgent agent = new AIUIAgent(params, listener);
        agent.report(3, STATE_READY, null, null);
        return agent;
    }

    public synchronized void sendMessage(AIUIMessage message) {
        // 只有写入（2）带音频；其他消息（如 22 设置采样率）照收，不产生事件
        if (message.msgType != 2 || message.data == null) {
            return;
        }
        for (byte b : message.data) {
            if (b != '\n') {
                pending.write(b);
                continue;
            }
            String utterance = new String(pending.toByteArray(), StandardCharsets.UTF_8).trim();
            pending.reset();
            if (!utterance.isEmpty()) {
                hear(utterance);
            }
        }
    }

    private void hear(String utterance) {
        try {
            if (state == STATE_READY) {
                String ivwResult = new JSONObject().put("keyword", utterance).toString();
                report(4, 0, new JSONObject().put("type", 0).put("ivw_result", ivwResult).toString(), null);
                state = STATE_WORKING;
                report(3, STATE_WORKING, null, null);
            } else {
                JSONObject content = new JSONObject().put(InternalConstant.KEY_CONTENT_ID, "0");
                JSONObject params = new JSONObject().put(InternalConstant.KEY_SUB, InternalConstant.SUB_NLP);
                JSONObject info = new JSONObject().put(InternalConstant.KEY_DATA, new JSONArray()
                        .put(new JSONObject().put(InternalConstant.KEY_PARAMS, params).put("content", new JSONArray().put(content))));
                String nlp = new JSONObject().put(InternalConstant.KEY_INTENT, new JSONObject().put("text", utterance)).toString();
                Bundle data = new Bundle();
                data.putString(InternalConstant.KEY_SID, "sid" + (++sidCount));
                data.putByteArray("0", nlp.getBytes(StandardCharsets.UTF_8));
                report(1, 0, info.toString(), data);
                state = STATE_READY;
                report(3, STATE_READY, null, null);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void report(int eventType, int arg1, String info, Bundle data) {
        AIUIListener l = listener;
        if (l != null) {
            l.onEvent(new AIUIEvent(eventType, arg1, 0, info, data != null ? data : new Bundle()));
        }
    }

    public void destroy() {
        listener = null;
    }
}
