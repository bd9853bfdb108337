/*
 * Stand-in for the file-share server that the app takes its content lists, preview images and
 * downloads from. It serves the files of one folder at /s/<share path>, as a share link does: the
 * path is URL-decoded, the query (?dl=1) is ignored, and a file that it doesn't hold answers 404.
 *
 * Run: java stubs/ContentServer.java [folder] [port]   (defaults: stubs/content and 8080)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ContentServer {

    /** Starts serving folder on port of this machine's loopback address; port 0 picks a free one. */
    public static HttpServer start(final Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/s/", exchange -> {
            // getPath is the decoded path without the query.
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/s/".length()));
            if (Files.isRegularFile(file)) {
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
        return server;
    }

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args.length > 0 ? args[0] : "stubs/content");
        HttpServer server = start(folder, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + folder + " at http://localhost:" + server.getAddress().getPort() + "/s/");
    }
}
