/*
 * Stand-in for the bike-sharing server and its locks (none can be had here): serves the contract of
 * shared/NOTES.md from in-memory state seeded from seed.txt beside it. Needs nothing but the JDK.
 * Start: java stubs/server/BikeServer.java [port]   (from the project's root; port 7777 by default)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BikeServer {
    static final double BONUS = 1;
    static final int PAGE = 10;

    static class User {
        String password, name;
        double balance;
    }

    static class Ride {
        int id;
        String userId, lockId, startTime, endTime, type;
        Double money;
        boolean bonus;
    }

    /** An error answer: its code, and its text as msg. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    final Map<String, User> users = new HashMap<>();
    final Set<String> locks = new HashSet<>();
    final Map<String, String> tokens = new HashMap<>();
    final List<Ride> rides = new ArrayList<>();
    final Map<String, Ride> openRides = new HashMap<>();

    public BikeServer() throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs/server/seed.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("user")) {
                User user = new User();
                user.password = f[2];
                user.name = f[3];
                user.balance = Double.parseDouble(f[4]);
                users.put(f[1], user);
            } else if (f[0].equals("lock")) {
                locks.add(f[1]);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer http = new BikeServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 7777);
        System.out.println("BikeServer on http://127.0.0.1:" + http.getAddress().getPort());
    }

    /** Serves on this machine's loopback address; port 0 takes a free one. */
    public HttpServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String msg = "ok", data;
        try {
            data = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders().getFirst("Authorization"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Fail fail) {
            code = fail.code;
            msg = fail.getMessage();
            data = "{}";
        } catch (RuntimeException e) {
            code = 400;
            msg = "bad request";
            data = "{}";
        }
        byte[] body = ("{\"code\":" + code + ",\"msg\":\"" + msg + "\",\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The data of the answer to one call; an error is thrown as a Fail. */
    String answer(String method, String path, String query, String token, String body) {
        Map<String, String> in = values(body, "\"(\\w+)\"\\s*:\\s*\"?([^\",}]*)");
        Matcher m;
        if (method.equals("POST") && path.equals("/api/login")) {
            User user = users.get(in.get("userId"));
            if (user == null || !user.password.equals(in.get("password")))
                throw new Fail(401, "wrong user or password");
            String newToken = UUID.randomUUID().toString();
            tokens.put(newToken, in.get("userId"));
            return object("userId", in.get("userId"), "token", newToken);
        }
        if (method.equals("POST") && (m = Pattern.compile("/lock/([^/]+)/close").matcher(path)).matches()) {
            Ride ride = openRides.remove(lock(m.group(1)));
            if (ride != null)
                ride.endTime = now();
            return object("lockId", m.group(1));
        }
        if (!(m = Pattern.compile("/api/user/([^/]+)(.*)").matcher(path)).matches())
            throw new Fail(404, "no such call");
        String userId = m.group(1), call = method + " " + m.group(2);
        if (token == null || !userId.equals(tokens.get(token)))
            throw new Fail(401, "not logged in");
        User user = users.get(userId);
        if (call.equals("GET "))
            return object("userId", userId, "name", user.name);
        if (call.equals("GET /wallet"))
            return wallet(userId);
        if (call.equals("PUT /wallet")) {
            Ride ride = ride(userId, in.get("cycleRecordId"));
            if (ride.money != null)
                throw new Fail(409, "already paid");
            ride.money = Double.parseDouble(in.get("money"));
            ride.type = in.get("type");
            user.balance -= ride.money;
            return wallet(userId);
        }
        if (call.equals("PUT /wallet/bonus")) {
            Ride ride = ride(userId, in.get("cycleRecordId"));
            if (ride.endTime == null || ride.bonus)
                throw new Fail(409, "ride still open or bonus given");
            ride.bonus = true;
            user.balance += BONUS;
            return wallet(userId);
        }
        if ((m = Pattern.compile("GET /journeyList/(\\d+)").matcher(call)).matches()) {
            List<String> list = new ArrayList<>();
            for (int i = rides.size() - 1; i >= 0; i--) {
                Ride ride = rides.get(i);
                if (ride.userId.equals(userId))
                    list.add(object("cycleRecordId", ride.id, "lockId", ride.lockId, "startTime", ride.startTime,
                            "endTime", ride.endTime, "money", ride.money != null ? ride.money : 0.0));
            }
            int from = Math.min(list.size(), Integer.parseInt(m.group(1)) * PAGE);
            return "[" + String.join(",", list.subList(from, Math.min(list.size(), from + PAGE))) + "]";
        }
        if ((m = Pattern.compile("POST /bike/([^/]+)").matcher(call)).matches()) {
            if (openRides.containsKey(lock(m.group(1))))
                throw new Fail(409, "lock in use");
            Ride ride = new Ride();
            ride.id = rides.size() + 1;
            ride.userId = userId;
            ride.lockId = m.group(1);
            ride.startTime = now();
            rides.add(ride);
            openRides.put(ride.lockId, ride);
            return object("lockId", ride.lockId);
        }
        if (call.equals("GET /bike")) {
            Map<String, String> q = values(query, "(\\w+)=([^&]*)");
            Ride ride = ride(userId, q.get("cyclingRecordId"));
            if (!ride.lockId.equals(q.get("lockId")))
                throw new Fail(404, "no such ride");
            return object("lockId", ride.lockId, "cyclingRecordId", ride.id, "closed", ride.endTime != null);
        }
        throw new Fail(404, "no such call");
    }

    private String lock(String lockId) {
        if (!locks.contains(lockId))
            throw new Fail(404, "unknown lock");
        return lockId;
    }

    private Ride ride(String userId, String id) {
        int index = id == null || !id.matches("\\d+") ? 0 : Integer.parseInt(id);
        if (index < 1 || index > rides.size() || !rides.get(index - 1).userId.equals(userId))
            throw new Fail(404, "no such ride");
        return rides.get(index - 1);
    }

    private String wallet(String userId) {
        return object("userId", userId, "balance", Math.round(users.get(userId).balance * 100) / 100.0);
    }

    /** The pairs that pattern's two groups find in text (a flat JSON object, or a query). */
    private static Map<String, String> values(String text, String pattern) {
        Map<String, String> values = new HashMap<>();
        Matcher m = Pattern.compile(pattern).matcher(text == null ? "" : text);
        while (m.find())
            values.put(m.group(1), m.group(2).trim());
        return values;
    }

    /** A flat JSON object of these keys and values. */
    private static String object(Object... pairs) {
        StringJoiner json = new StringJoiner(",", "{", "}");
        for (int i = 0; i < pairs.length; i += 2)
            json.add("\"" + pairs[i] + "\":" + (pairs[i + 1] instanceof String ? "\"" + pairs[i + 1] + "\"" : pairs[i + 1]));
        return json.toString();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        return format.format(new Date());
    }
}
