/*
 * Stand-in for the map server (http://maps.example/map_web.dll), which can't be had here: a small
 * HTTP server on 127.0.0.1 that answers the two requests Sofia makes from the objects in
 * stubs/objects.txt. The program reaches it through the JVM's http.proxyHost/http.proxyPort.
 * GSMObj answers the objects of a map, one a line as "code x y letter+name"; GSM1Obj answers an
 * object's address, phone and text, one a line.
 */
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapServer {
  private static final int CODE = 0, MAP = 1, TYPE = 2, LETTER = 3, X = 4, Y = 5, NAME = 6,
      ADDRESS = 7, PHONE = 8, TEXT = 9, LINES = 10;

  private final List<String[]> objects = new ArrayList<>();
  private final HttpServer server;

  public MapServer(int port, String objectsFile) throws IOException {
    for (String line : Files.readAllLines(Paths.get(objectsFile), StandardCharsets.UTF_8)) {
      if (!line.isEmpty() && !line.startsWith("#")) {
        objects.add(line.split("\\|", -1));
      }
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::answer);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void answer(HttpExchange exchange) throws IOException {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      query.put(pair.substring(0, eq), pair.substring(eq + 1));
    }
    String path = exchange.getRequestURI().getPath();
    StringBuilder answer = new StringBuilder();
    int status = 200;
    if (path.endsWith("/GSMObj")) {
      String[] from = query.containsKey("Obj") ? find(query.get("Obj")) : null;
      for (String[] o : objects) {
        boolean wanted = o[MAP].equals(query.get("Map"))
            && (!query.containsKey("Type") || o[TYPE].equals(query.get("Type")))
            && inside(o, query)
            && (!query.containsKey("Obj") || from != null && shareLine(o, from));
        if (wanted) {
          answer.append(o[CODE]).append(' ').append(o[X]).append(' ').append(o[Y]).append(' ')
              .append(o[LETTER]).append(o[NAME]).append('\n');
        }
      }
    } else if (path.endsWith("/GSM1Obj")) {
      String[] o = find(query.get("Obj"));
      if (o != null) {
        answer.append(o[ADDRESS]).append('\n').append(o[PHONE]).append('\n').append(o[TEXT])
            .append('\n');
      }
    } else {
      status = 404;
    }
    byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private String[] find(String code) {
    for (String[] o : objects) {
      if (o[CODE].equals(code)) {
        return o;
      }
    }
    return null;
  }

  private static boolean inside(String[] o, Map<String, String> box) {
    int x = Integer.parseInt(o[X]);
    int y = Integer.parseInt(o[Y]);
    return x >= Integer.parseInt(box.get("X1")) && x <= Integer.parseInt(box.get("X2"))
        && y >= Integer.parseInt(box.get("Y1")) && y <= Integer.parseInt(box.get("Y2"));
  }

  private static boolean shareLine(String[] o, String[] other) {
    List<String> lines = Arrays.asList(other[LINES].split(","));
    for (String line : o[LINES].split(",")) {
      if (!line.isEmpty() && lines.contains(line)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Serves stubs/objects.txt on 127.0.0.1, port args[0]; the arguments after it, if any, name a
   * main class to run next with its arguments (the emulator, for the README's start command).
   */
  public static void main(String[] args) throws Exception {
    new MapServer(Integer.parseInt(args[0]), "stubs/objects.txt");
    System.out.println("Map server stand-in on 127.0.0.1:" + args[0]);
    if (args.length > 1) {
      Class.forName(args[1]).getMethod("main", String[].class)
          .invoke(null, (Object)Arrays.copyOfRange(args, 2, args.length));
    }
  }
}
