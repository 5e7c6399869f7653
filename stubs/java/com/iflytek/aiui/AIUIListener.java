package com.iflytek.aiui;

/**
 * 替身：AIUI SDK 的事件监听接口（无语音引擎，见 README）。
 */
public interface AIUIListener {
    void onEvent(AIUIEvent event);
}
