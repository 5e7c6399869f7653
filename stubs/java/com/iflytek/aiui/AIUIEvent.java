/*
 * Plain holder for the five public event values passed to the constructor.
 */
package com.iflytek.aiui;

import android.os.Bundle;

/**
 * 替身：AIUI SDK 的事件（无语音引擎，见 README），只有 NlpService 读取的字段。
 */
public class AIUIEvent {
    public int eventType;
    public int arg1;
    public int arg2;
    public String info;
    public Bundle data;

    public AIUIEvent(int eventType, int arg1, int arg2, String info, Bundle data) {
        this.eventType = eventType;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.info = info;
        this.data = data;
    }
}
