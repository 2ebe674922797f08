/*
 * Stand-in for Adobe's collection server and ST's settings server, outside services that are not rebuilt:
 * a small HTTP server on loopback. A GET serves the files of its folder (the configuration);
 * a POST is appended as one line to requests.txt in that folder, printed, and answered as accepted.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.apache.commons.io.IOUtils;

/**
 * Usage: AnalyticsServer PORT FOLDER
 */
public final class AnalyticsServer {

  private AnalyticsServer() {
  }

  public static HttpServer start(int port, File folder) throws IOException {
    folder.mkdirs();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      byte[] answer = new byte[0];
      int status = 200;
      if ("POST".equals(exchange.getRequestMethod())) {
        String request = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
        System.out.println("POST " + exchange.getRequestURI() + " " + request);
        Files.write(new File(folder, "requests.txt").toPath(), (request + "\n").getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        answer = "<status>SUCCESS</status>".getBytes(StandardCharsets.UTF_8);
      } else {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (file.isFile()) {
          answer = Files.readAllBytes(file.toPath());
        } else {
          status = 404;
        }
      }
      exchange.sendResponseHeaders(status, (answer.length == 0) ? -1 : answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), new File(args[1]));
  }
}
