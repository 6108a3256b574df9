/*
 * Stand-in for the site's /m/mu.php, which can't be reached from here: not the site, a small
 * replacement that keeps notas in memory. It reads the multipart body as HttpUtils writes it. A
 * post without id stores a new nota under a new id; one with id changes that nota's titulo and
 * desc. It answers with the nota's id, or 404 for an id it doesn't hold.
 * Run alone: java stubs/MuServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuServer {

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"(?:;\\s*filename=\"([^\"]*)\")?");

    /** Each nota's text fields; "userfile" holds the name of the file sent with it. */
    public final Map<Integer, Map<String, String>> notas = new ConcurrentHashMap<>();
    /** The bytes of the file sent with each nota. */
    public final Map<Integer, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();
    public final HttpServer server;

    public MuServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/m/mu.php", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        MuServer mu = new MuServer(Integer.parseInt(args[0]));
        System.out.println("mu.php on http://127.0.0.1:" + mu.server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        for (String part : body.split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(part);
            if (end < 0 || !name.find() || name.start() > end)
                continue;
            String value = part.substring(end + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            if (name.group(2) != null) {
                fields.put(name.group(1), name.group(2));
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }

        int status = 200;
        String answer;
        if (fields.containsKey("id")) {
            Map<String, String> nota = notas.get(Integer.parseInt(fields.get("id")));
            if (nota == null) {
                status = 404;
                answer = "no nota " + fields.get("id");
            } else {
                nota.put("titulo", fields.get("titulo"));
                nota.put("desc", fields.get("desc"));
                answer = fields.get("id");
            }
        } else {
            int id = lastId.incrementAndGet();
            notas.put(id, fields);
            if (file != null)
                files.put(id, file);
            answer = String.valueOf(id);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
