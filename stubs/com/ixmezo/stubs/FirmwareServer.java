/*
 * start does its work only once: the first call serves stubs/firmware on a free loopback port, and
 * every call returns the URL held in melodysmart.otau.url.
 */
package com.ixmezo.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the firmware server, which can't be reached here: a loopback HTTP file server on the
 * JDK's com.sun.net.httpserver serving stubs/firmware (manifest.json, release images, key files).
 * start() takes a free port and points the library at it through the system property
 * melodysmart.otau.url.
 */
public class FirmwareServer {
    public static final Path FOLDER = Paths.get("stubs", "firmware");
    private static HttpServer server;
    /** While set, the server is down: every request is answered 503 Service Unavailable. */
    public static volatile boolean unavailable;

    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                Path file = FOLDER.resolve(exchange.getRequestURI().getPath().substring(1));
                if (unavailable) {
                    exchange.sendResponseHeaders(503, -1);
                } else if (Files.isRegularFile(file)) {
                    byte[] body = Files.readAllBytes(file);
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            });
            server.start();
            System.setProperty("melodysmart.otau.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        }
        return System.getProperty("melodysmart.otau.url");
    }
}
