// Stand-in for the ad service at http://adservice.example/inter_adservice/, which can't be reached here.
// An HTTP server on 127.0.0.1 (a free port) that answers the library's three calls from the ads its caller gives it.
package com.example.adservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServiceStub {
    // the ads' images, beside this file (run from the project root)
    private static final String IMAGES = "stubs/com/example/adservice";
    private final HttpServer server;
    private final int refreshRate;
    // each ad is {package, name, description}
    private final List<String[]> ads = new ArrayList<>();
    // packages whose images are not served (404)
    public final Set<String> missingImages = Collections.synchronizedSet(new HashSet<>());
    // every request, as "path" or "path packagename"
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public AdServiceStub(int refreshRate, String[]... ads) throws IOException {
        this.refreshRate = refreshRate;
        Collections.addAll(this.ads, ads);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public int clicks(String pkg) {
        return Collections.frequency(requests, "/updateclickcount_native.php " + pkg);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String pkg = null;
        for (String field : body.split("&")) {
            if (field.startsWith("packagename=")) {
                pkg = URLDecoder.decode(field.substring("packagename=".length()), StandardCharsets.UTF_8);
            }
        }
        requests.add(pkg == null ? path : path + " " + pkg);
        try {
            switch (path) {
                case "/interad.php":
                    send(exchange, 200, "application/json", answer(pick(pkg, false)));
                    return;
                case "/interad_random.php":
                    send(exchange, 200, "application/json", answer(pick(pkg, true)));
                    return;
                case "/updateclickcount_native.php":
                    send(exchange, 200, "application/json", "{\"status\":1}".getBytes(StandardCharsets.UTF_8));
                    return;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        for (int i = 0; i < ads.size(); i++) {
            String[] ad = ads.get(i);
            if (path.equals("/img/" + ad[0] + ".png") && !missingImages.contains(ad[0])) {
                // ad0.png (a blue circle) and ad1.png (an orange square), in turn, so the ads tell apart
                send(exchange, 200, "image/png", Files.readAllBytes(Paths.get(IMAGES, "ad" + (i % 2) + ".png")));
                return;
            }
        }
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    // The first ad (or, when random, any ad) whose package is not the one asked with.
    private String[] pick(String pkg, boolean random) {
        List<String[]> others = new ArrayList<>();
        for (String[] ad : ads) {
            if (!ad[0].equals(pkg)) {
                others.add(ad);
            }
        }
        if (others.isEmpty()) {
            return null;
        }
        return others.get(random ? new Random().nextInt(others.size()) : 0);
    }

    private byte[] answer(String[] ad) throws JSONException {
        JSONObject response = new JSONObject();
        if (ad == null) {
            response.put("status", 0).put("message", "No ad available");
        } else {
            response.put("status", 1).put("interads", new JSONArray().put(new JSONObject()
                    .put("app_package", ad[0])
                    .put("app_name", ad[1])
                    .put("app_desc", ad[2])
                    .put("app_img", url("img/" + ad[0] + ".png"))
                    .put("app_img_native", url("img_native/" + ad[0] + ".png"))
                    .put("refresh_rate", refreshRate)));
        }
        return response.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
