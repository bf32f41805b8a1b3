package com.rendarex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

// Stand-in for the game's update server (web server and file host), which can't be had: on 127.0.0.1
// it answers user/download_dir.php with the name of the folder it is given and serves the files under
// that folder at /<name>/ (version.xml and the files it lists).
public class UpdateServer {
    private final HttpServer server;

    public UpdateServer(File folder, int port) throws IOException {
        final File root = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/user/download_dir.php", exchange -> reply(exchange, 200, root.getName().getBytes("UTF-8")));
        server.createContext("/" + root.getName() + "/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(root.getName().length() + 2);
            File file = new File(root, path).getCanonicalFile();
            boolean found = file.isFile() && file.getPath().startsWith(root.getPath() + File.separator);
            reply(exchange, found ? 200 : 404, found ? Files.readAllBytes(file.toPath()) : new byte[0]);
        });
        server.start();
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public void stop() {
        server.stop(0);
    }
}
