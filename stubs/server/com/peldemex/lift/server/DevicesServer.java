/*
 * Runs a loopback HTTP server on a free port, started by start and ended by stop, whose one
 * context checks X-CSRF-Token (422), then Cookie (401), then adds a POSTed registration_id under
 * the cookie or drops all of that cookie's ids on DELETE.
 */
package com.peldemex.lift.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement of the service's web server for the two endpoints that LiftClient calls,
 * POST and DELETE /android/devices, on this machine's loopback. It keeps registration ids per
 * session cookie. Tests start it; it is not part of the app.
 */
public class DevicesServer {
  public final Map<String, Set<String>> registrationIds = new ConcurrentHashMap<>();
  private HttpServer server;

  public String start() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/android/devices", this::handle);
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String session = exchange.getRequestHeaders().getFirst("Cookie");
    int status;
    if (exchange.getRequestHeaders().getFirst("X-CSRF-Token") == null) {
      status = 422;
    } else if (session == null) {
      status = 401;
    } else if ("POST".equals(exchange.getRequestMethod())) {
      String id = null;
      for (String pair : read(exchange.getRequestBody()).split("&")) {
        if (pair.startsWith("registration_id=")) id = URLDecoder.decode(pair.substring(16), "UTF-8");
      }
      if (id == null || id.isEmpty()) {
        status = 422;
      } else {
        registrationIds.computeIfAbsent(session, k -> ConcurrentHashMap.newKeySet()).add(id);
        status = 201;
      }
    } else if ("DELETE".equals(exchange.getRequestMethod())) {
      registrationIds.remove(session);
      status = 200;
    } else {
      status = 405;
    }
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }

  private static String read(InputStream in) {
    Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
    return scanner.hasNext() ? scanner.next() : "";
  }
}
