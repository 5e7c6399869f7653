/*
 * Sends ACTION_BOOT_COMPLETED and checks, through Robolectric's record of started services, that
 * the receiver declared in the manifest asks for NlpService. It then creates the service from that
 * same intent to see it go into the foreground.
 */
package com.iflytek.IntelliTalking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ServiceStarterReceiverTest extends ServiceTestBase {

    // 开机广播经清单到达 ServiceStarterReceiver，前台启动 NlpService
    @Test
    public void bootCompletedStartsNlpServiceInForeground() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper, so it must be idled before the
        // started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NlpService.class.getName(), started.getComponent().getClassName());
        NlpService service = start(started);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
