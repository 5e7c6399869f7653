/*
 * Only msgType and data are kept; arg1, arg2 and params are dropped.
 */
package com.iflytek.aiui;

/**
 * 替身：AIUI SDK 的消息（无语音引擎，见 README）；替身只用到类型与数据。
 */
public class AIUIMessage {
    public int msgType;
    public byte[] data;

    public AIUIMessage(int msgType, int arg1, int arg2, String params, byte[] data) {
        this.msgType = msgType;
        this.data = data;
    }
}
