/*
 * STAND-IN for the remote OS AI chat API, which cannot be had here. It is not the real service: a
 * small in-memory server, written from what the client sends and reads, that keeps users,
 * sessions, chats, messages, share links and Dhahab balances for as long as it runs. The
 * assistant's reply stands in for a language model (none is rebuilt): it is computed from the
 * message text.
 *
 * Start: java stubs/LumenServer.java [--port N] [--user name:password[:first:last]]...
 *        [--balance N] [--plan NAME:DAYS] [--maintenance MESSAGE] [--latest VERSION]
 *        [--update-required] [--update-url URL]
 * It listens on 127.0.0.1 only; --port 0 takes a free port. The first line it prints names the
 * address to enter as the app's API Server URL.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LumenServer {

    /** The fixed model list: id, name, provider, cost per message, daily limit (0: none). */
    static final Object[][] MODELS = {
        {1, "Lumen Lite", "Lumen", 1.0, 0},
        {2, "Lumen Plus", "Lumen", 2.5, 20},
        {3, "Lumen Max", "Lumen", 5.0, 2},
    };

    /** Short keys sent when the request carries X-Compact: 1. */
    static final Map<String, String> SHORT = new HashMap<>();
    static {
        String[] pairs = {"token", "tok", "user", "u", "username", "un", "first_name", "fn",
            "last_name", "ln", "id", "i", "name", "n", "title", "ttl", "model_name", "mdn",
            "cost_per_message", "cpm", "dhahab_balance", "dhb", "daily_limit", "dl",
            "daily_used", "du", "share_token", "shtk", "reply", "rpl", "role", "rl",
            "content", "ct", "balance", "bal", "package_name", "pkn",
            "maintenance_message", "mmg", "update_required", "upr", "update_available", "upa",
            "latest_version", "lvr", "update_url", "upu"};
        for (int i = 0; i < pairs.length; i += 2) SHORT.put(pairs[i], pairs[i + 1]);
    }

    static class User {
        String name, password, first = "", last = "";
        double balance;
    }

    static class Chat {
        int id;
        String owner, title, shareToken = "";
        Object[] model;
        List<Map<String, Object>> messages = new ArrayList<>();
    }

    static class Failure extends Exception {
        final int status;
        final String code;
        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<Integer, Chat> chats = new LinkedHashMap<>();
    final Map<String, Integer> dailyUse = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    int nextChatId = 1;
    double startBalance = 100;
    String planName = null;
    int planDays = 0;
    String maintenance = null;
    String latest = null;
    boolean updateRequired = false;
    String updateUrl = "";
    HttpServer http;

    public static void main(String[] args) throws IOException {
        LumenServer server = new LumenServer();
        int port = server.configure(args);
        server.start(port);
        System.out.println("LumenServer listening on http://127.0.0.1:" + server.http.getAddress().getPort());
        System.out.flush();
    }

    int configure(String[] args) {
        int port = 8080;
        List<String> userSpecs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--update-required")) { updateRequired = true; continue; }
            if (i + 1 >= args.length) throw new IllegalArgumentException("missing value for " + a);
            String v = args[++i];
            switch (a) {
                case "--port": port = Integer.parseInt(v); break;
                case "--user": userSpecs.add(v); break;
                case "--balance": startBalance = Double.parseDouble(v); break;
                case "--plan":
                    int colon = v.lastIndexOf(':');
                    planName = v.substring(0, colon);
                    planDays = Integer.parseInt(v.substring(colon + 1));
                    break;
                case "--maintenance": maintenance = v; break;
                case "--latest": latest = v; break;
                case "--update-url": updateUrl = v; break;
                default: throw new IllegalArgumentException("unknown option " + a);
            }
        }
        for (String spec : userSpecs) {
            String[] parts = spec.split(":", 4);
            User u = new User();
            u.name = parts[0];
            u.password = parts.length > 1 ? parts[1] : "";
            if (parts.length > 2) u.first = parts[2];
            if (parts.length > 3) u.last = parts[3];
            u.balance = startBalance;
            users.put(u.name, u);
        }
        return port;
    }

    void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    void handle(HttpExchange ex) throws IOException {
        boolean compact = "1".equals(ex.getRequestHeaders().getFirst("X-Compact"));
        int status = 200;
        Object body;
        try {
            synchronized (this) {
                body = route(ex);
            }
        } catch (Failure f) {
            status = f.status;
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("error", f.code);
            err.put("message", f.getMessage());
            body = err;
        } catch (RuntimeException e) {
            status = 400;
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("error", "bad_request");
            err.put("message", "Bad request: " + e.getMessage());
            body = err;
        }
        StringBuilder sb = new StringBuilder();
        write(sb, body, compact);
        byte[] out = sb.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    Object route(HttpExchange ex) throws IOException, Failure {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, Object> in = "POST".equals(method) ? readBody(ex.getRequestBody()) : new HashMap<>();
        String[] seg = path.replaceAll("^/+|/+$", "").split("/");
        if (path.equals("/v1/app/status") && method.equals("GET")) return status(query(ex.getRequestURI().getRawQuery()));
        if (path.equals("/v1/auth/login") && method.equals("POST")) return login(in);
        if (seg.length == 4 && path.startsWith("/v1/ai/shared/") && method.equals("GET")) return shared(seg[3]);

        String token = bearer(ex.getRequestHeaders().getFirst("Authorization"));
        User user = token == null ? null : users.get(sessions.get(token));
        if (user == null) throw new Failure(401, "invalid_token", "Session expired or invalid.");

        if (path.equals("/v1/auth/logout") && method.equals("POST")) {
            sessions.remove(token);
            return ok();
        }
        if (path.equals("/v1/auth/logout-all") && method.equals("POST")) {
            sessions.values().removeIf(name -> name.equals(user.name));
            return ok();
        }
        if (path.equals("/v1/ai/models") && method.equals("GET")) {
            List<Object> list = new ArrayList<>();
            for (Object[] m : MODELS) list.add(modelJson(m));
            return list;
        }
        if (path.equals("/v1/ai/chats")) {
            if (method.equals("GET")) {
                List<Object> list = new ArrayList<>();
                List<Chat> all = new ArrayList<>(chats.values());
                for (int i = all.size() - 1; i >= 0; i--) {
                    if (all.get(i).owner.equals(user.name)) list.add(chatSummary(all.get(i)));
                }
                return list;
            }
            if (method.equals("POST")) return newChat(user, in);
        }
        if (path.equals("/v1/membership/me") && method.equals("GET")) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("active", planName != null);
            m.put("package_name", planName != null ? planName : "Free");
            m.put("days_left", planName != null ? planDays : 0);
            m.put("dhahab_balance", user.balance);
            return m;
        }
        if (path.equals("/v1/dhahab/balance") && method.equals("GET")) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("balance", user.balance);
            return m;
        }
        if (seg.length >= 4 && path.startsWith("/v1/ai/chats/")) {
            Chat chat = ownChat(user, seg[3]);
            String rest = seg.length == 5 ? seg[4] : "";
            if (seg.length == 4 && method.equals("GET")) return chatDetail(user, chat);
            if (seg.length == 4 && method.equals("DELETE")) {
                chats.remove(chat.id);
                return ok();
            }
            if (rest.equals("messages") && method.equals("POST")) return send(user, chat, in);
            if (rest.equals("share") && method.equals("POST")) {
                if (chat.shareToken.isEmpty()) chat.shareToken = newToken(6);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("share_token", chat.shareToken);
                return m;
            }
            if (rest.equals("share") && method.equals("DELETE")) {
                chat.shareToken = "";
                return ok();
            }
        }
        throw new Failure(404, "not_found", "No such endpoint: " + method + " " + path);
    }

    Map<String, Object> status(Map<String, String> q) {
        String version = q.getOrDefault("version", "");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("maintenance", maintenance != null);
        m.put("maintenance_message", maintenance != null ? maintenance : "");
        m.put("update_required", updateRequired);
        m.put("update_available", latest != null && !latest.equals(version));
        m.put("latest_version", latest != null ? latest : version);
        m.put("update_url", updateUrl);
        return m;
    }

    Map<String, Object> login(Map<String, Object> in) throws Failure {
        User u = users.get(String.valueOf(in.get("username")));
        if (u == null || !u.password.equals(String.valueOf(in.get("password")))) {
            throw new Failure(401, "invalid_credentials", "Wrong username or password.");
        }
        String token = newToken(16);
        sessions.put(token, u.name);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("username", u.name);
        user.put("first_name", u.first);
        user.put("last_name", u.last);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("token", token);
        m.put("user", user);
        return m;
    }

    Map<String, Object> newChat(User user, Map<String, Object> in) throws Failure {
        Object[] model = null;
        for (Object[] m : MODELS) {
            if (String.valueOf(m[0]).equals(String.valueOf(in.get("model_id")))) model = m;
        }
        if (model == null) throw new Failure(404, "not_found", "Unknown model.");
        Chat c = new Chat();
        c.id = nextChatId++;
        c.owner = user.name;
        c.model = model;
        chats.put(c.id, c);
        return chatSummary(c);
    }

    Map<String, Object> send(User user, Chat chat, Map<String, Object> in) throws Failure {
        String text = String.valueOf(in.getOrDefault("message", "")).trim();
        if (text.isEmpty()) throw new Failure(400, "empty_message", "Message is empty.");
        double cost = (Double) chat.model[3];
        int limit = (Integer) chat.model[4];
        String useKey = usageKey(user, chat.model);
        int used = dailyUse.getOrDefault(useKey, 0);
        if (user.balance < cost) throw new Failure(402, "insufficient_balance", "Not enough Dhahab for this message.");
        if (limit > 0 && used >= limit) throw new Failure(429, "daily_limit_reached", "Daily limit reached for this model.");
        user.balance -= cost;
        dailyUse.put(useKey, used + 1);
        if (chat.title == null) chat.title = text.length() > 30 ? text.substring(0, 30) + "..." : text;
        String reply = replyTo(text, (String) chat.model[1]);
        chat.messages.add(message("user", text));
        chat.messages.add(message("assistant", reply));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("reply", reply);
        m.put("dhahab_balance", user.balance);
        return m;
    }

    /** Stands in for the language model: the reply is worked out from the message itself. */
    static String replyTo(String text, String modelName) {
        int words = text.split("\\s+").length;
        return modelName + " read " + words + (words == 1 ? " word" : " words") + ", "
            + text.length() + " characters. Reversed: " + new StringBuilder(text).reverse();
    }

    Map<String, Object> shared(String token) throws Failure {
        for (Chat c : chats.values()) {
            if (!token.isEmpty() && token.equals(c.shareToken)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("title", c.title);
                m.put("model_name", c.model[1]);
                m.put("shared_by", c.owner);
                m.put("messages", c.messages);
                return m;
            }
        }
        throw new Failure(404, "not_found", "Shared chat not found.");
    }

    Chat ownChat(User user, String id) throws Failure {
        Chat c = id.matches("\\d{1,9}") ? chats.get(Integer.parseInt(id)) : null;
        if (c == null || !c.owner.equals(user.name)) throw new Failure(404, "not_found", "Chat not found.");
        return c;
    }

    Map<String, Object> chatSummary(Chat c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("title", c.title);
        m.put("model_name", c.model[1]);
        return m;
    }

    Map<String, Object> chatDetail(User user, Chat c) {
        Map<String, Object> m = chatSummary(c);
        m.put("cost_per_message", c.model[3]);
        m.put("dhahab_balance", user.balance);
        m.put("daily_limit", c.model[4]);
        m.put("daily_used", dailyUse.getOrDefault(usageKey(user, c.model), 0));
        m.put("share_token", c.shareToken);
        m.put("messages", c.messages);
        return m;
    }

    static Map<String, Object> modelJson(Object[] m) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", m[0]);
        j.put("name", m[1]);
        j.put("provider", m[2]);
        j.put("cost_per_message", m[3]);
        j.put("daily_limit", m[4]);
        return j;
    }

    static Map<String, Object> message(String role, String content) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("role", role);
        m.put("content", content);
        return m;
    }

    static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", true);
        return m;
    }

    static String usageKey(User user, Object[] model) {
        return user.name + "|" + model[0] + "|" + LocalDate.now();
    }

    String newToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String bearer(String header) {
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    // ---- JSON: requests are flat objects of strings and numbers; responses are written here ----

    static Map<String, Object> readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        String s = buf.toString(StandardCharsets.UTF_8).trim();
        Map<String, Object> m = new LinkedHashMap<>();
        int[] pos = {0};
        expect(s, pos, '{');
        skip(s, pos);
        if (pos[0] < s.length() && s.charAt(pos[0]) == '}') return m;
        while (true) {
            skip(s, pos);
            expect(s, pos, '"');
            String key = readString(s, pos);
            skip(s, pos);
            expect(s, pos, ':');
            skip(s, pos);
            if (s.charAt(pos[0]) == '"') {
                pos[0]++;
                m.put(key, readString(s, pos));
            } else {
                int start = pos[0];
                while (pos[0] < s.length() && ",} \t\r\n".indexOf(s.charAt(pos[0])) < 0) pos[0]++;
                m.put(key, s.substring(start, pos[0]));
            }
            skip(s, pos);
            if (s.charAt(pos[0]) == '}') return m;
            expect(s, pos, ',');
        }
    }

    static void skip(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
    }

    static void expect(String s, int[] pos, char c) {
        if (pos[0] >= s.length() || s.charAt(pos[0]) != c) throw new IllegalArgumentException("expected " + c);
        pos[0]++;
    }

    static String readString(String s, int[] pos) {
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = s.charAt(pos[0]++);
            if (c == '"') return sb.toString();
            if (c != '\\') { sb.append(c); continue; }
            c = s.charAt(pos[0]++);
            switch (c) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u': sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16)); pos[0] += 4; break;
                default: sb.append(c);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static void write(StringBuilder sb, Object v, boolean compact) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                String key = compact ? SHORT.getOrDefault(e.getKey(), e.getKey()) : e.getKey();
                write(sb, key, compact);
                sb.append(':');
                write(sb, e.getValue(), compact);
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            List<Object> list = (List<Object>) v;
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) sb.append(',');
                write(sb, list.get(i), compact);
            }
            sb.append(']');
        } else if (v instanceof Double) {
            double d = (Double) v;
            sb.append(d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d));
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            String s = v.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c == '\r') sb.append("\\r");
                else if (c == '\t') sb.append("\\t");
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}
