// Stand-in for a device's on-device agent: serves the driver's HTTP calls on loopback and simulates one app from a plain text model.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DeviceAgent {
    static final class Screen {
        final String name;
        final List<String> texts = new ArrayList<>();
        final List<String> fields = new ArrayList<>();
        final List<Button> buttons = new ArrayList<>();

        Screen(String name) {
            this.name = name;
        }
    }

    record Button(String label, String target, String fetchPath) {}

    record Account(String password, String screen) {}

    record Mock(int status, String body) {}

    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    // The app model, read once at start.
    String appId;
    boolean sdk;
    final Map<String, Screen> screens = new LinkedHashMap<>();
    final Map<String, Account> accounts = new HashMap<>();

    // The app state.
    Screen current;
    Map<String, String> env = new HashMap<>();
    final Map<String, Map<String, String>> typed = new HashMap<>();
    final Map<String, List<String>> fetched = new HashMap<>();
    String user;
    final Map<String, Mock> mocks = new HashMap<>();
    String sessionId;

    final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java DeviceAgent.java PORT APP_MODEL_FILE");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        DeviceAgent agent = new DeviceAgent();
        try {
            agent.load(Path.of(args[1]));
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(2);
        }
        agent.reset();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", agent::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("agent on " + server.getAddress().getPort());
    }

    void load(Path file) throws IOException {
        Screen screen = null;
        int n = 0;
        for (String raw : Files.readAllLines(file)) {
            n++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            String word = space < 0 ? line : line.substring(0, space);
            String rest = space < 0 ? "" : line.substring(space + 1).strip();
            switch (word) {
                case "app" -> appId = rest;
                case "sdk" -> sdk = true;
                case "screen" -> {
                    screen = new Screen(rest);
                    screens.put(rest, screen);
                }
                case "text" -> in(screen, n).texts.add(rest);
                case "field" -> in(screen, n).fields.add(rest);
                case "button" -> {
                    String[] parts = arrow(rest, n);
                    in(screen, n).buttons.add(new Button(parts[0], parts[1], null));
                }
                case "fetch" -> {
                    int cut = rest.lastIndexOf(' ');
                    if (cut < 0 || !rest.substring(cut + 1).startsWith("/")) throw bad(n, "expected fetch LABEL /PATH");
                    in(screen, n).buttons.add(new Button(rest.substring(0, cut).strip(), null, rest.substring(cut + 1)));
                }
                case "account" -> {
                    String[] parts = arrow(rest, n);
                    String[] login = parts[0].split("\\s+");
                    if (login.length != 2) throw bad(n, "expected account USER PASSWORD -> SCREEN");
                    accounts.put(login[0], new Account(login[1], parts[1]));
                }
                default -> throw bad(n, "unknown directive " + word);
            }
        }
        if (screens.isEmpty()) throw new IllegalArgumentException(file + ": no screen");
        List<String> targets = new ArrayList<>();
        screens.values().forEach(s -> s.buttons.forEach(b -> targets.add(b.target)));
        accounts.values().forEach(a -> targets.add(a.screen));
        for (String target : targets) {
            if (target != null && !screens.containsKey(target)) {
                throw new IllegalArgumentException(file + ": no screen " + target);
            }
        }
    }

    static Screen in(Screen screen, int n) {
        if (screen == null) throw bad(n, "no screen started yet");
        return screen;
    }

    static String[] arrow(String rest, int n) {
        int cut = rest.lastIndexOf("->");
        if (cut < 0) throw bad(n, "expected -> SCREEN");
        return new String[] {rest.substring(0, cut).strip(), rest.substring(cut + 2).strip()};
    }

    static IllegalArgumentException bad(int n, String message) {
        return new IllegalArgumentException("app model line " + n + ": " + message);
    }

    synchronized void reset() {
        current = screens.values().iterator().next();
        typed.clear();
        fetched.clear();
        user = null;
    }

    void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "text/plain; charset=utf-8";
        byte[] out;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            if (route.equals("GET /screenshot")) {
                type = "image/png";
                out = screenshot();
            } else {
                out = route(route, query, body).getBytes(UTF_8);
            }
        } catch (Fail e) {
            status = e.status;
            out = e.getMessage().getBytes(UTF_8);
        } catch (Exception e) {
            status = 400;
            out = String.valueOf(e.getMessage()).getBytes(UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    String route(String route, Map<String, String> q, String body) throws Exception {
        return switch (route) {
            case "POST /session" -> session(need(q, "id"));
            case "POST /launch" -> launch(q.get("app"), body);
            case "POST /tap" -> tap(need(q, "text"));
            case "POST /type" -> type(need(q, "text"));
            case "GET /screen" -> screen();
            case "POST /signin" -> signin(need(q, "user"), need(q, "password"));
            case "POST /mock" -> mock(need(q, "path"), Integer.parseInt(q.getOrDefault("status", "200")), body);
            default -> throw new Fail(404, "No such endpoint: " + route);
        };
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
        }
        return query;
    }

    static String need(Map<String, String> query, String key) {
        String value = query.get(key);
        if (value == null) throw new Fail(400, "Missing query parameter " + key);
        return value;
    }

    synchronized String session(String id) {
        sessionId = id;
        return "ok";
    }

    synchronized String launch(String app, String body) {
        if (app != null && appId != null && !app.equals(appId)) {
            throw new Fail(404, "App " + app + " is not installed (this device has " + appId + ")");
        }
        Map<String, String> launchEnv = new HashMap<>();
        for (String line : body.split("\r?\n")) {
            if (line.isBlank()) continue;
            int eq = line.indexOf('=');
            if (eq < 0) throw new Fail(400, "Bad launch env line: " + line);
            launchEnv.put(line.substring(0, eq), line.substring(eq + 1));
        }
        reset();
        env = launchEnv;
        return sdk ? "sdk=yes" : "sdk=no";
    }

    String tap(String label) {
        Button button = null;
        String on;
        synchronized (this) {
            on = current.name;
            for (Button b : current.buttons) {
                if (b.label.equals(label)) {
                    button = b;
                    break;
                }
            }
            if (button == null) throw new Fail(404, "No button \"" + label + "\" on screen " + on);
            if (button.target != null) {
                current = screens.get(button.target);
                return "ok";
            }
        }
        String shown = fetch(button.fetchPath);
        synchronized (this) {
            fetched.computeIfAbsent(on, k -> new ArrayList<>()).add(shown);
        }
        return "ok";
    }

    // Runs outside the lock so a slow server does not stall other calls.
    String fetch(String path) {
        Mock mock;
        String base;
        String device;
        synchronized (this) {
            mock = mocks.get(path);
            base = env.get("DEVTOOL_MOCK_BASE_URL");
            device = env.get("DEVTOOL_DEVICE");
        }
        if (mock != null) return shown(mock.status, mock.body);
        if (base == null) return "Offline";
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(5));
        if (device != null) request.header("X-Devtool-Device", device);
        try {
            HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(UTF_8));
            return shown(response.statusCode(), response.body());
        } catch (IOException | InterruptedException e) {
            return "Network error";
        }
    }

    static String shown(int status, String body) {
        return status / 100 == 2 ? body : "HTTP " + status;
    }

    synchronized String type(String value) {
        if (current.fields.isEmpty()) throw new Fail(404, "No field on screen " + current.name);
        Map<String, String> values = typed.computeIfAbsent(current.name, k -> new HashMap<>());
        String field = current.fields.get(current.fields.size() - 1);
        for (String f : current.fields) {
            if (!values.containsKey(f)) {
                field = f;
                break;
            }
        }
        values.put(field, value);
        return "ok";
    }

    synchronized String screen() {
        StringBuilder out = new StringBuilder(current.name).append('\n');
        Map<String, String> values = typed.getOrDefault(current.name, Map.of());
        current.texts.forEach(t -> out.append(t).append('\n'));
        for (String f : current.fields) {
            String value = values.getOrDefault(f, "");
            out.append(f).append(':').append(value.isEmpty() ? "" : " " + value).append('\n');
        }
        current.buttons.forEach(b -> out.append(b.label).append('\n'));
        fetched.getOrDefault(current.name, List.of()).forEach(t -> out.append(t).append('\n'));
        if (user != null) out.append("Signed in as ").append(user).append('\n');
        return out.toString();
    }

    synchronized byte[] screenshot() throws IOException {
        BufferedImage image = new BufferedImage(120, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(current.name.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 120, 200);
        g.setColor(Color.WHITE);
        String[] lines = screen().split("\n");
        for (int i = 0; i < lines.length && i < 11; i++) {
            g.fillRect(10, 10 + i * 17, Math.min(100, 4 + lines[i].length() * 4), 8);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    synchronized String signin(String name, String password) {
        Account account = accounts.get(name);
        if (account == null) throw new Fail(404, "No account " + name + " on this app");
        if (!account.password.equals(password)) throw new Fail(403, "Wrong password for " + name);
        user = name;
        current = screens.get(account.screen);
        return "ok";
    }

    synchronized String mock(String path, int status, String body) {
        mocks.put(path, new Mock(status, body));
        return "ok";
    }
}
