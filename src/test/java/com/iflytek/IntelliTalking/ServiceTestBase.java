/*
 * Gives the tests one shared way to create, wait on and drive NlpService. Every controller started
 * here is kept, so tearDown destroys any service a test left running and stops snServer if a test
 * set it. The say method writes a line to TCP 15000, which the test agent treats as one utterance.
 * The speech method collects the resulting SPEECH broadcasts. The await method is the common wait:
 * it idles the main looper and polls a condition until a deadline.
 */
package com.iflytek.IntelliTalking;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.iflytek.aiui.AIUIAgent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * 各测试共用：像 Android 那样创建 NlpService，测试结束时销毁；静态状态在同一沙箱的各测试间保留，每个测试先复位。
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    /**
     * This is read when the class loads, so a missing sn.server property makes URI.create throw
     * and fails every subclass.
     */
    static final int SN_PORT = URI.create(System.getProperty("sn.server")).getPort();

    private final List<ServiceController<NlpService>> controllers = new ArrayList<>();
    SnServer snServer;

    @Before
    public void resetStatics() {
        ReflectionHelpers.setStaticField(NlpService.class, "lastRestartTime", 0L);
        ReflectionHelpers.setStaticField(NlpService.class, "isFirst", true);
        ReflectionHelpers.setStaticField(NlpService.class, "lastClickTime", 0L);
        ReflectionHelpers.setStaticField(NetworkChangeReceiver.class, "instance", null);
        // systemInfo is the static map that AIUIAgent.setSystemInfo fills; clearing it stops an sn
        // from an earlier test from satisfying SnInitTest.
        systemInfo().clear();
    }

    @After
    public void tearDown() {
        for (ServiceController<NlpService> controller : controllers) {
            controller.destroy();
        }
        if (snServer != null) {
            snServer.stop();
        }
    }

    NlpService start(Intent intent) {
        // Only create runs here, not onStartCommand; a test that needs a command calls it itself.
        ServiceController<NlpService> controller = Robolectric.buildService(NlpService.class, intent).create();
        controllers.add(controller);
        return controller.get();
    }

    NlpService start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), NlpService.class));
    }

    void destroy(NlpService service) {
        // A copy is iterated because matching controllers are removed inside the loop. The removal
        // also keeps tearDown from destroying them a second time.
        for (ServiceController<NlpService> controller : new ArrayList<>(controllers)) {
            if (controller.get() == service) {
                controller.destroy();
                controllers.remove(controller);
            }
        }
    }

    // 启动服务，等 AIUIAgent 在后台初始化完成
    NlpService startReady() {
        NlpService service = start();
        await("AIUIAgent 初始化", () -> agentOf(service) != null);
        return service;
    }

    static AIUIAgent agentOf(NlpService service) {
        // The field is null until initialization sets it, which is what startReady waits for.
        return ReflectionHelpers.getField(service, "mAIUIAgent");
    }

    static Map<String, String> systemInfo() {
        return ReflectionHelpers.getStaticField(AIUIAgent.class, "systemInfo");
    }

    // 推进主线程 Looper，直到条件成立（最多 15 秒）
    static void await(String what, BooleanSupplier condition) {
        // Each pass idles the looper before checking, so even a condition that is already true
        // costs one idle. Passes are 50 ms apart, and the test fails with the given text after 15
        // s.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and polling goes on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("超时：" + what);
    }

    static boolean canConnect() {
        // Any exception, including a refused connection, counts as nothing listening.
        try (Socket ignored = new Socket("127.0.0.1", 15000)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 像设备的音频客户端那样，把一句话写到 TCP 15000
    static void say(String utterance) {
        // The write is retried inside await until a connection succeeds, so say also waits for the
        // port to open; each call uses its own connection.
        await("连接 PCM 端口", () -> {
            try (Socket socket = new Socket("127.0.0.1", 15000)) {
                OutputStream out = socket.getOutputStream();
                // The trailing newline is what ends the utterance for the agent.
                out.write((utterance + "\n").getBytes(StandardCharsets.UTF_8));
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    // 已发出的 com.hising.karaoke.action.SPEECH 广播的 context
    static List<JSONObject> speech() {
        List<JSONObject> results = new ArrayList<>();
        // Every SPEECH broadcast the application has recorded is returned in send order, so index
        // 0 is the first one.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.hising.karaoke.action.SPEECH".equals(intent.getAction())) {
                try {
                    results.add(new JSONObject(intent.getStringExtra("context")));
                } catch (Exception e) {
                    // A context that is not valid JSON fails the test.
                    throw new AssertionError(e);
                }
            }
        }
        return results;
    }

    static JSONObject awaitSpeech(int count) {
        // count is 1-based: awaitSpeech(2) waits until there are at least two broadcasts and
        // returns the second.
        await("第 " + count + " 条语音广播", () -> speech().size() >= count);
        return speech().get(count - 1);
    }
}
