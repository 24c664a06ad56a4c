// Stand-in for the app's server, which can't be had here: a JDK HttpServer on 127.0.0.1, on the
// port the caller chooses. POST mobile/getAppVersion compares the request's appVersion with the
// latest version the server was started with; GET / serves a plain page for the web screen.
// Start: java -cp <classes and dependencies> com.melvirio.ctc.server.AppServer [port] [latestVersion]
package com.melvirio.ctc.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class AppServer {

    private AppServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        String latestVersion = args.length > 1 ? args[1] : "1.0.0";
        HttpServer server = start(port, latestVersion);
        System.out.println("App server stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + "/ (latest version " + latestVersion + ")");
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port); the caller stops it. */
    public static HttpServer start(int port, String latestVersion) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mobile/getAppVersion", exchange -> {
            JsonElement version = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("appVersion");
            String appVersion = version == null ? "" : version.getAsString();
            boolean outdated = compare(appVersion, latestVersion) < 0;
            JsonObject reply = new JsonObject();
            reply.addProperty("updateRequired", outdated);
            if (outdated) {
                reply.addProperty("message", "Version " + latestVersion + " is available. Please update the app.");
            }
            send(exchange, 200, "application/json;charset=UTF-8", reply.toString());
        });
        server.createContext("/", exchange -> {
            send(exchange, 200, "text/html;charset=UTF-8",
                    "<!DOCTYPE html><html><head><title>Home</title></head><body><h1>Home</h1></body></html>");
        });
        server.start();
        return server;
    }

    /** Compares dotted versions part by part as numbers; a missing or non-numeric part counts as 0. */
    static int compare(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int diff = Integer.compare(part(left, i), part(right, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
