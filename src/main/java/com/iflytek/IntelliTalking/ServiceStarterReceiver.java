/*
 * Starts NlpService whenever this receiver gets a broadcast, without checking which action
 * arrived.
 */
package com.iflytek.IntelliTalking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * 服务启动广播接收器
 * 自动启动智能对话服务
 */
public class ServiceStarterReceiver extends BroadcastReceiver {
    private static final String TAG = "ServiceStarterReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "接收到广播: " + intent.getAction());
        
        try {
            // 启动智能对话服务
            Intent serviceIntent = new Intent(context, NlpService.class);
            // Android 8.0 and later restrict plain background service starts, so
            // startForegroundService is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            Log.d(TAG, "服务启动命令已发送");
        } catch (Exception e) {
            // Start failures are logged rather than rethrown, so a refused start does not crash
            // broadcast handling.
            Log.e(TAG, "启动服务失败", e);
        }
    }
}
