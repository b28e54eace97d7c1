package com.zenmevik.drivestrike.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the management server, which commands devices and is not rebuilt here. An HTTP
 * server on 127.0.0.1 that speaks the agent's signed form protocol, written from the protocol's
 * description (HMAC-SHA256 over the form body, URL-safe Base64 tag appended as "auth", "salt" and
 * "ts" stamps) rather than from the agent's own code, so that it checks the agent's encoding.
 * Runs and tests give it registration keys, queue commands for a device and read what it received.
 */
public class ManagementServer {
    public static final String PATH = "/svc/";

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> registrationKeys = new HashSet<>();
    private final Map<String, String> msgKeys = new HashMap<>();
    private final Map<String, Deque<Map<String, String>>> commands = new HashMap<>();
    private final List<Map<String, String>> received = new ArrayList<>();
    private int devices = 0;

    public ManagementServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The address to give the agent (its "drivestrike.server" property). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /** A registration key that register messages may use. */
    public synchronized void addRegistrationKey(String key) {
        registrationKeys.add(key);
    }

    /** Queues a command; the device gets it in the reply to its next message. */
    public synchronized void queue(String deviceID, Map<String, String> command) {
        commands.computeIfAbsent(deviceID, k -> new ArrayDeque<>()).add(new LinkedHashMap<>(command));
    }

    /** Every message received so far, decoded, in order. */
    public synchronized List<Map<String, String>> received() {
        return new ArrayList<>(received);
    }

    /** The last received message with that action, or null. */
    public synchronized Map<String, String> lastReceived(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).get("action"))) {
                return received.get(i);
            }
        }
        return null;
    }

    /** Forgets keys, devices, commands and messages. */
    public synchronized void reset() {
        registrationKeys.clear();
        msgKeys.clear();
        commands.clear();
        received.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        int status = 200;
        String reply;
        synchronized (this) {
            Map<String, String> message = decode(body.split("&auth=")[0]);
            received.add(message);
            String action = message.get("action");
            String deviceID = message.get("deviceID");
            String msgKey = msgKeys.get(deviceID);
            Map<String, String> answer = new LinkedHashMap<>();
            if ("register".equals(action)) {
                if (registrationKeys.contains(message.get("registrationKey"))) {
                    deviceID = "device-" + (++devices);
                    msgKey = hex(16);
                    msgKeys.put(deviceID, msgKey);
                    answer.put("deviceID", deviceID);
                    answer.put("msgKey", msgKey);
                    answer.put("status", "Pending");
                } else {
                    answer.put("status", "error");
                    answer.put("error", "Unknown registration key");
                }
                reply = encode(answer);
            } else if (msgKey == null || !verified(body, msgKey)) {
                status = 403;
                reply = "Message not authenticated";
            } else {
                if ("requestPlayToken".equals(action)) {
                    answer.put("token", "play-token-" + hex(8));
                } else {
                    Deque<Map<String, String>> queued = commands.get(deviceID);
                    if (queued != null && !queued.isEmpty()) {
                        answer.putAll(queued.poll());
                    }
                    answer.put("status", "ok");
                }
                reply = sign(answer, msgKey);
            }
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The tag must be the last pair and cover everything before it. */
    private static boolean verified(String body, String msgKey) {
        int at = body.lastIndexOf("&auth=");
        if (at < 0) {
            return false;
        }
        byte[] expected = tag(msgKey, body.substring(0, at)).getBytes(StandardCharsets.UTF_8);
        byte[] given = body.substring(at + "&auth=".length()).getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(expected, given);
    }

    private String sign(Map<String, String> answer, String msgKey) {
        answer.put("salt", hex(8));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        answer.put("ts", format.format(new Date()));
        String form = encode(answer);
        return form + "&auth=" + tag(msgKey, form);
    }

    private static String tag(String msgKey, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(msgKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(Map<String, String> pairs) {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(pair.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(pair.getValue(), StandardCharsets.UTF_8));
        }
        return form.toString();
    }

    private static Map<String, String> decode(String form) {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                pairs.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return pairs;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
