/*
 * Unlike the tests, it also runs startCommand after create. Each 50 ms pass idles the main looper
 * by exactly the real time that has elapsed, so delayed posts run close to their due time.
 */
package com.iflytek.IntelliTalking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.URI;
import java.time.Duration;

/**
 * 启动器（stubs/start 运行它）：Robolectric 在此充当 Android，像系统那样启动服务。
 * 先起 SN 服务器替身，再发开机广播，由 ServiceStarterReceiver 启动 NlpService；
 * 之后主线程 Looper 随墙钟推进，打印每条 com.hising.karaoke.action.SPEECH 广播的 context。
 * 运行秒数由 -Dlauncher.seconds 给出（默认 600），Ctrl-C 提前结束。
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        SnServer snServer = new SnServer(URI.create(System.getProperty("sn.server")).getPort(), "SN-0001", "SN-0002", "SN-0003");
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println(intent.getStringExtra("context"));
            }
        }, new IntentFilter("com.hising.karaoke.action.SPEECH"));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<NlpService> service = Robolectric.buildService(NlpService.class, started).create().startCommand(0, 1);
        System.out.println("语音服务已启动，音频发往 TCP 127.0.0.1:15000");

        long end = System.currentTimeMillis() + Long.getLong("launcher.seconds", 600) * 1000;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        service.destroy();
        snServer.stop();
    }
}
