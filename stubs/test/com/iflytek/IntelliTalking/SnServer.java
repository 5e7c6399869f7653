/*
 * Requests are handled one at a time, so the pool and the map change together. A failed poll is
 * not stored, and an empty body is sent with length -1, meaning no content.
 */
package com.iflytek.IntelliTalking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * 替身：SN 服务器（见 README），只在 127.0.0.1 上，供测试与启动器使用。
 * GET /wesing/smart_amusement/sn/getSn?mac=M：同一 MAC 总是同一个 SN，新的 MAC 取池中下一个未用的 SN，
 * 池用完后答 noAvailableSN；GET / 答 200，供连通性检查。
 */
public class SnServer {
    private final HttpServer server;
    private final Deque<String> pool;
    private final Map<String, String> given = new HashMap<>();

    public SnServer(int port, String... sns) throws IOException {
        pool = new ArrayDeque<>(Arrays.asList(sns));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        byte[] body = new byte[0];
        int status = 200;
        if (path.equals("/wesing/smart_amusement/sn/getSn") && query != null && query.startsWith("mac=")) {
            String sn = given.computeIfAbsent(query.substring(4), mac -> pool.poll());
            body = ("{\"data\":\"" + (sn != null ? sn : "noAvailableSN") + "\"}").getBytes(StandardCharsets.UTF_8);
        } else if (!path.equals("/")) {
            status = 404;
        }
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
