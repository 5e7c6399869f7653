/*
 * Runs getSn against a local SnServer and checks what reaches the AIUIAgent. A new MAC gets the
 * first pooled SN and the asset config. An empty pool leaves no agent. An unreachable ping target
 * leads to the NETWORK_NO_AVAILABLE marker.
 */
package com.iflytek.IntelliTalking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

// 按 MAC 取 SN 后初始化 AIUIAgent
public class SnInitTest extends ServiceTestBase {

    @Test
    public void agentGetsSnOfThisMacAndAssetParams() throws Exception {
        // Only this MAC asks the server, so it must be handed SN-0001, the head of the pool.
        snServer = new SnServer(SN_PORT, "SN-0001", "SN-0002");
        NlpService service = start();
        // The assertions follow at once, so getSn must finish its work before it returns.
        service.getSn();
        assertEquals("SN-0001", systemInfo().get("sn"));
        try (InputStream cfg = service.getAssets().open("cfg/aiui.cfg")) {
            String params = ReflectionHelpers.getField(agentOf(service), "params");
            assertEquals(new String(cfg.readAllBytes(), StandardCharsets.UTF_8), params);
        }
    }

    @Test
    public void noAgentWhenPoolUsedUp() throws Exception {
        snServer = new SnServer(SN_PORT);
        NlpService service = start();
        service.getSn();
        assertNull(agentOf(service));
    }

    @Test
    public void offlineInitWithoutSn() {
        String pingUrl = System.getProperty("ping.url");
        // Nothing is expected to listen on loopback port 1, so the ping fails; the old value is
        // restored in finally.
        System.setProperty("ping.url", "http://127.0.0.1:1/");
        try {
            NlpService service = start();
            service.getSn();
            assertEquals("NETWORK_NO_AVAILABLE", systemInfo().get("sn"));
        } finally {
            System.setProperty("ping.url", pingUrl);
        }
    }
}
