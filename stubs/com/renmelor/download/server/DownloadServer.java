package com.renmelor.download.server;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the game's download server (a game's server that cannot be had): serves a
 * placeholder data package, a zip of the given files, at /drawrace2/data.zip on loopback.
 */
public class DownloadServer {
    private final HttpServer server;

    public DownloadServer(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i + 1 < namesAndContents.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndContents[i]));
            zip.write(namesAndContents[i + 1].getBytes("UTF-8"));
            zip.closeEntry();
        }
        zip.close();
        final byte[] data = bytes.toByteArray();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/drawrace2/data.zip", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
    }

    /** The package's address, for the "drawrace2.download.url" property. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/drawrace2/data.zip";
    }

    public void stop() {
        server.stop(0);
    }
}
