/*
 * Checks NlpService's network callback. Availability sets NetworkChangeReceiver.NETWORK_AVAILABLE
 * and loss clears it. A new AIUIAgent is built only when lastRestartTime is more than ten seconds
 * old.
 */
package com.iflytek.IntelliTalking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;

import com.iflytek.aiui.AIUIAgent;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

public class NetworkChangeTest extends ServiceTestBase {

    // 网络可用时重新初始化（10 秒内至多一次），断开时清除标志
    @Test
    public void availableReinitsAtMostOnceIn10sAndLostClearsFlag() {
        NlpService service = startReady();
        AIUIAgent firstAgent = agentOf(service);
        // Only the first registered callback is used; NlpServiceTest checks that exactly one is
        // registered.
        ConnectivityManager.NetworkCallback callback = shadowOf(service.getSystemService(ConnectivityManager.class))
                .getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(1);

        // Right after startReady the restart time counts as recent, so the first onAvailable must
        // leave lastRestartTime unchanged.
        long lastRestart = ReflectionHelpers.getStaticField(NlpService.class, "lastRestartTime");
        callback.onAvailable(network);
        assertTrue(NetworkChangeReceiver.NETWORK_AVAILABLE);
        assertEquals(lastRestart, (long) ReflectionHelpers.getStaticField(NlpService.class, "lastRestartTime"));

        // Backdating by 10001 ms puts the restart time just past the ten-second window, so this
        // onAvailable must replace the agent, checked by identity against the first one.
        ReflectionHelpers.setStaticField(NlpService.class, "lastRestartTime", System.currentTimeMillis() - 10001);
        callback.onAvailable(network);
        await("重新初始化 AIUIAgent", () -> agentOf(service) != firstAgent);

        callback.onLost(network);
        assertFalse(NetworkChangeReceiver.NETWORK_AVAILABLE);
    }
}
