/*
 * Stand-in for the app's server (BuildConfig.URBAN_TRACK_SERVER_URL), which can't be had here.
 * It answers GET /api/points with the JSON array of points stored in a file, read at each request
 * (so an edit shows on the car app's "Actualizar"), 500 when that file can't be read, and 404
 * elsewhere. Binds 127.0.0.1.  Run: java stubs/PointsServer.java <port> <points file>
 */
package mx.belteto.territorial.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class PointsServer {
  private PointsServer() {
  }

  /** Starts serving the points file on 127.0.0.1:port (0 takes a free port). */
  public static HttpServer start(int port, Path points) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      int status = 404;
      byte[] body = "No encontrado".getBytes(StandardCharsets.UTF_8);
      if ("GET".equals(exchange.getRequestMethod()) && "/api/points".equals(exchange.getRequestURI().getPath())) {
        try {
          body = Files.readAllBytes(points);
          status = 200;
        } catch (IOException exception) {
          status = 500;
          body = ("No se pudieron leer los puntos: " + exception.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
      }
      exchange.getResponseHeaders().set("Content-Type",
        status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(body);
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
    System.out.println("Serving " + args[1] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/api/points");
  }
}
