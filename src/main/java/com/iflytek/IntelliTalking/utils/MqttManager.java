/*
 * Keeps one process-wide MQTT client and starts its connection without blocking the caller.
 * getInstance lazily builds the singleton with double-checked locking. connectMqtt creates the
 * client once, using the device MAC from NlpService as client id, and returns early if it is
 * already connected. The connect outcome is only logged from the callback, and errors thrown at
 * call time are logged rather than rethrown.
 */
package com.iflytek.IntelliTalking.utils;

import android.content.Context;
import android.util.Log;

import com.iflytek.IntelliTalking.NlpService;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTT 连接管理（单例）
 */
public class MqttManager {

    private static final String TAG = NlpService.TAG;

    /**
     * volatile is what lets the double-checked lock in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile MqttManager instance;

    private MqttAsyncClient mqttClient;

    private MqttManager() {
    }

    public static MqttManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MqttManager.class) {
                if (instance == null) {
                    instance = new MqttManager();
                }
            }
        }
        return instance;
    }

    /**
     * 异步连接 MQTT 服务器，不阻塞调用方；连接断开后自动重连
     */
    public synchronized void connectMqtt() {
        // The broker URI can be set through the mqtt.server system property; otherwise the
        // built-in default is used.
        String server = System.getProperty("mqtt.server", "tcp://admin.sn-service.example:1883");
        try {
            if (mqttClient == null) {
                // The client is kept across calls, so the server and client id of the first call
                // stay in use even if the property later changes.
                mqttClient = new MqttAsyncClient(server, NlpService.getMAC(), new MemoryPersistence());
            }
            if (mqttClient.isConnected()) {
                Log.i(TAG, "MQTT已连接");
                return;
            }
            MqttConnectOptions options = new MqttConnectOptions();
            // With automatic reconnect the client re-establishes a lost link by itself. A clean
            // session means the broker keeps no subscriptions or queued messages across
            // connections.
            options.setAutomaticReconnect(true);
            options.setCleanSession(true);
            mqttClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.i(TAG, "MQTT连接成功：" + server);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, "MQTT连接失败：" + server + "，错误信息：" + exception);
                }
            });
        } catch (MqttException | IllegalArgumentException e) {
            // IllegalArgumentException covers a server string the client constructor rejects as a
            // URI.
            Log.e(TAG, "MQTT连接失败，错误信息：" + e);
        }
    }
}
