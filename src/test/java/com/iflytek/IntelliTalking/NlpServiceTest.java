/*
 * Exercises NlpService's lifecycle under Robolectric: what onCreate sets up, how onStartCommand
 * clamps the cmd extra into JNILib's scale, and that onDestroy releases what it holds so a later
 * start works again. Private fields of NlpService, JNILib and MqttManager are read by reflection,
 * so renaming any of them breaks these tests.
 */
package com.iflytek.IntelliTalking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.iflytek.IntelliTalking.utils.MqttManager;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

public class NlpServiceTest extends ServiceTestBase {

    // 前台通知、唤醒资源、PCM 端口（只在本机回环上）、网络监听、JNILib、版本信息与 MQTT
    @Test
    public void createStartsEverything() throws Exception {
        NlpService service = start();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Each asset must be copied byte for byte into a vtn folder beside the app's files
        // directory, not inside it.
        for (String name : new String[]{"hlw.cfg", "res.bin"}) {
            try (InputStream asset = service.getAssets().open(name)) {
                File copied = new File(service.getFilesDir().getParentFile(), "vtn/" + name);
                assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copied.toPath()));
            }
        }
        assertEquals(1, shadowOf(service.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
        // JNILib keeps only the last SendDataPcm value, so this checks that the last such call
        // during create passed 10.
        assertEquals(10, (int) ReflectionHelpers.getStaticField(JNILib.class, "dataPcm"));
        // The -1 default makes a missing storedVersionCode fail; the service must have written 1.
        assertEquals(1, service.getSharedPreferences("NlpServicePrefs", Context.MODE_PRIVATE).getInt("storedVersionCode", -1));
        // The port is polled until it accepts a connection, within await's 15-second limit.
        await("PCM 端口 15000", ServiceTestBase::canConnect);
        // 音频端口只对本机开放
        Object pcmThread = ReflectionHelpers.getStaticField(NlpService.class, "mPCMRecvThread");
        assertTrue(((ServerSocket) ReflectionHelpers.getField(pcmThread, "mServerSocket")).getInetAddress().isLoopbackAddress());
        MqttAsyncClient mqtt = ReflectionHelpers.getField(MqttManager.getInstance(service), "mqttClient");
        // The connect is asynchronous and needs a broker reachable at the configured mqtt.server,
        // so the test waits for it.
        await("MQTT 连接 mosquitto", mqtt::isConnected);
    }

    // 灵敏度限定在 10..100
    @Test
    public void sensitivityHeldTo10To100() {
        NlpService service = start();
        // Each pair is {cmd extra, expected dataScale}: 5 is raised to 10, 50 passes unchanged,
        // and 500 is cut to 100.
        int[][] cases = {{5, 10}, {50, 50}, {500, 100}};
        for (int[] c : cases) {
            service.onStartCommand(new Intent().putExtra("cmd", c[0]), 0, 1);
            assertEquals(c[1], (int) ReflectionHelpers.getStaticField(JNILib.class, "dataScale"));
        }
    }

    // 销毁后释放网络监听、PCM 端口与 AIUIAgent，重新启动仍能接收音频
    @Test
    public void destroyReleasesAndRestartWorks() {
        NlpService first = startReady();
        await("PCM 端口 15000", ServiceTestBase::canConnect);
        ConnectivityManager cm = first.getSystemService(ConnectivityManager.class);
        destroy(first);
        // A count of zero shows the one callback registered during create was unregistered.
        assertEquals(0, shadowOf(cm).getNetworkCallbacks().size());
        await("PCM 端口 15000 释放", () -> !canConnect());
        // The destroyed service must null its own agent field.
        assertNull(agentOf(first));
        // 系统按 START_STICKY 重启服务（已过 10 秒重启间隔）
        ReflectionHelpers.setStaticField(NlpService.class, "lastRestartTime", 0L);
        startReady();
        // A wake word sent through the reopened port shows that the new service's PCM path and
        // agent both work.
        say("小飞小飞");
        assertEquals("wakeup", awaitSpeech(1).optString("domain"));
    }
}
