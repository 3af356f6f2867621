// Dispatch-server stand-in: a small working replacement for the courier dispatch web server that
// the driver app talks to, written from the app's own calls (JDK only). It serves each driver's
// open orders and their details, and applies the driver's events, ETAs and photos to its orders.
// Start: java stubs/dispatch-server/dispatch/DispatchServer.java <port> <orders file>
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DispatchServer {

    /** The elements of an order's details, in the order the app reads them. */
    static final List<String> DETAILS = Arrays.asList("reference", "pu", "etd", "serv_type", "transmit",
            "view_time", "fromname", "fromaddr", "fromcomment", "apickup", "lpickup", "toname", "toaddr",
            "tocomment", "adelivery", "ldelivery", "instruction", "allowmodify", "pieces", "weight_act",
            "wait_time", "f7backpage", "return_trip", "account", "caller", "p_phone", "d_phone", "on_board",
            "pod_time", "pod");

    /** Times that are N/A until recorded. */
    static final List<String> TIMES = Arrays.asList("etd", "apickup", "lpickup", "adelivery", "ldelivery",
            "pod_time");

    static final String LIST_ID = "00000000000";

    /** A picture the server received: a signature (POP or POD) or an order photo. */
    public static class Image {
        public final String order, kind, time, location;
        public final byte[] data;

        Image(String order, String kind, String time, String location, byte[] data) {
            this.order = order;
            this.kind = kind;
            this.time = time;
            this.location = location;
            this.data = data;
        }
    }

    private final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    private final List<Image> images = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final HttpServer http;

    public DispatchServer(int port, Path ordersFile) throws IOException {
        Map<String, String> order = null;
        for (String line : Files.readAllLines(ordersFile)) {
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0)
                continue;
            String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
            if (key.equals("number"))
                orders.put(value, order = new HashMap<>());
            order.put(key, value);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/wap2/ascar5.php", this::orders);
        http.createContext("/wap2/ascar5etd.php", this::eta);
        http.createContext("/wap2/test_income.php", this::photo);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        DispatchServer server = new DispatchServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Dispatch server on 127.0.0.1:" + server.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A field of an order as the server would send it now; null for an unknown order. */
    public synchronized String field(String order, String name) {
        Map<String, String> fields = orders.get(order);
        return fields == null ? null : value(fields, name);
    }

    public synchronized List<Image> images() {
        return new ArrayList<>(images);
    }

    /** Each request received: method, path, and its MSGID, VALUE or action. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private synchronized void orders(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String msgid = form.getOrDefault("MSGID", "");
        if (exchange.getRequestMethod().equals("GET") && msgid.startsWith(LIST_ID)) {
            StringBuilder list = new StringBuilder("<open_orders>");
            for (Map<String, String> order : orders.values()) {
                if (msgid.substring(11).equals(order.get("driver")) && value(order, "ldelivery").equals("N/A"))
                    list.append("<order>").append(order.get("number")).append(' ')
                            .append(order.getOrDefault("attachments", "0")).append("</order>");
            }
            send(exchange, 200, list.append("</open_orders>").toString());
            return;
        }
        Map<String, String> order = order(msgid);
        if (order == null) {
            send(exchange, 404, "Error: no order for MSGID " + msgid);
            return;
        }
        if (exchange.getRequestMethod().equals("GET")) {
            StringBuilder xml = new StringBuilder("<order_info><so>").append(order.get("number")).append("</so>");
            for (String tag : DETAILS)
                xml.append('<').append(tag).append('>').append(escape(value(order, tag)))
                        .append("</").append(tag).append('>');
            send(exchange, 200, xml.append("</order_info>").toString());
            return;
        }
        if (form.get("dateday") == null || form.get("datetime") == null) {
            send(exchange, 400, "Error: no dateday or datetime");
            return;
        }
        if (apply(order, form, form.get("dateday") + " " + form.get("datetime")))
            send(exchange, 200, "OK");
        else
            send(exchange, 400, "Error: cannot apply VALUE " + form.get("VALUE"));
    }

    /** Applies an event of the driver to the order; false when it cannot be applied. */
    private boolean apply(Map<String, String> order, Map<String, String> form, String time) {
        switch (form.getOrDefault("VALUE", "")) {
            case "003":
                order.put("apickup", time);
                return true;
            case "012":
                order.put("adelivery", time);
                return true;
            case "UPP":
                if (!signature(order.get("number"), "POP", time, form))
                    return false;
                order.put("lpickup", time);
                return true;
            case "UPD":
                if (!signature(order.get("number"), "POD", time, form))
                    return false;
                order.put("ldelivery", time);
                order.put("pod_time", time);
                order.put("pod", afterEquals(form.get("POD")));
                return true;
            case "090":
                if (form.get("PIECES") == null || form.get("WEIGHT") == null || form.get("WAIT") == null)
                    return false;
                order.put("pieces", form.get("PIECES"));
                order.put("weight_act", form.get("WEIGHT"));
                order.put("wait_time", form.get("WAIT"));
                return true;
            case "CF6":
                String comment = form.get("COMMENT");
                if (comment == null || comment.isEmpty())
                    return false;
                order.put("f7backpage", value(order, "f7backpage") + comment + "|");
                return true;
            default:
                return false;
        }
    }

    private synchronized void eta(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        Map<String, String> order = order(form.getOrDefault("MSGID", ""));
        if (order == null || form.get("hour") == null || form.get("min") == null) {
            send(exchange, 404, "Error: no such order or no time");
            return;
        }
        order.put("etd", form.get("hour") + ":" + form.get("min"));
        send(exchange, 200, "OK");
    }

    private synchronized void photo(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        Map<String, String> order = order(form.getOrDefault("order", "") + form.getOrDefault("driverid", ""));
        byte[] data = decode(form.get("b64img"));
        if (!"postimage".equals(form.get("action")) || order == null || data == null) {
            send(exchange, 400, "Error: not an image of a known order");
            return;
        }
        images.add(new Image(order.get("number"), form.get("status"), form.get("datetime"),
                form.get("location"), data));
        order.put("attachments", String.valueOf(Integer.parseInt(order.getOrDefault("attachments", "0")) + 1));
        send(exchange, 200, "OK");
    }

    /** The order of an order number followed by its driver, or null. */
    private Map<String, String> order(String msgid) {
        Map<String, String> order = msgid.length() > 11 ? orders.get(msgid.substring(0, 11)) : null;
        return order != null && msgid.substring(11).equals(order.get("driver")) ? order : null;
    }

    private boolean signature(String number, String kind, String time, Map<String, String> form) {
        byte[] data = decode(form.get("incomingB64Image"));
        if (data == null || form.get(kind) == null)
            return false;
        images.add(new Image(number, kind + " " + afterEquals(form.get(kind)), time, null, data));
        return true;
    }

    private static String value(Map<String, String> order, String tag) {
        return order.getOrDefault(tag, TIMES.contains(tag) ? "N/A" : "");
    }

    /** The app sends a signer as "POP=name". */
    private static String afterEquals(String text) {
        return text.substring(text.indexOf('=') + 1);
    }

    private static byte[] decode(String base64) {
        try {
            return base64 == null || base64.isEmpty() ? null : Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private Map<String, String> form(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestMethod().equals("POST")
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Map<String, String> form = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String said = form.getOrDefault("VALUE", form.getOrDefault("action", form.get("MSGID")));
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + said);
        return form;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
