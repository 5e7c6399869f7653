/*
 * Reads the MAC from the host's network interfaces and only records and logs the last scale and
 * PCM values.
 */
package com.iflytek.IntelliTalking;

import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 替身：设备原生库（见 README）。MAC 取自本机网卡，灵敏度与 PCM 设置只记下最后一次的值。
 */
public class JNILib {
    private static final String TAG = "JNILib";
    // 设备状态：最后一次设置的值
    private static volatile int dataScale;
    private static volatile int dataPcm;

    // 第一个带硬件地址的非回环网卡的 MAC，格式 xx:xx:xx:xx:xx:xx；没有时全 0
    public static String getMacId() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hw = ni.getHardwareAddress();
                if (!ni.isLoopback() && hw != null && hw.length == 6) {
                    return String.format("%02x:%02x:%02x:%02x:%02x:%02x", hw[0], hw[1], hw[2], hw[3], hw[4], hw[5]);
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "读取网卡失败", e);
        }
        return "00:00:00:00:00:00";
    }

    public static void SetDataScale(int scale) {
        dataScale = scale;
        Log.i(TAG, "SetDataScale = " + scale);
    }

    public static void SendDataPcm(int value) {
        dataPcm = value;
        Log.i(TAG, "SendDataPcm = " + value);
    }
}
