// Stand-in for the Giphy API (api.giphy.com) and its media host (media.giphy.com), which this
// machine can't reach. Run from the project root: java stubs/GiphyStub.java. It serves HTTPS on
// 127.0.0.1:443 with the self-signed certificate in stubs/giphy.jks; a JVM reaches it with
// -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/truststore.jks.
// Data: stubs/giphy.tsv, one item a line (type, id, title), in trending order.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GiphyStub {
    record Item(String type, String id, String title) {}

    static final List<Item> items = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs/giphy.tsv"))) {
            String[] field = line.split("\t");
            items.add(new Item(field[0], field[1], field[2]));
        }
        char[] password = "giphystub".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(new FileInputStream("stubs/giphy.jks"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/v1/", GiphyStub::api);
        server.createContext("/media/", GiphyStub::media);
        server.start();
        System.out.println("Giphy stand-in on 127.0.0.1:443");
    }

    // /v1/{gifs|stickers}/{trending|search}?api_key=K[&q=..][&limit=..][&offset=..]
    static void api(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String[] path = exchange.getRequestURI().getPath().split("/");
        String type = path.length == 4 && path[2].equals("stickers") ? "sticker" : "gif";
        String endpoint = path.length == 4 && (path[2].equals("gifs") || path[2].equals("stickers")) ? path[3] : "";
        // Any api_key value is accepted here, while Giphy's API rejects a key it does not know.
        if (!query.containsKey("api_key")) {
            sendJson(exchange, 401, "{\"meta\":{\"status\":401,\"msg\":\"No API key found in request.\"}}");
            return;
        }
        List<Item> found = new ArrayList<>();
        if (endpoint.equals("trending")) {
            for (Item item : items) if (item.type.equals(type)) found.add(item);
        } else if (endpoint.equals("search")) {
            Set<String> wanted = words(query.getOrDefault("q", ""));
            Map<Item, Integer> score = new HashMap<>();
            for (Item item : items) {
                Set<String> shared = words(item.title);
                shared.retainAll(wanted);
                if (item.type.equals(type) && !shared.isEmpty()) {
                    found.add(item);
                    score.put(item, shared.size());
                }
            }
            // A stable sort: equal matches keep their trending order
            found.sort((a, b) -> score.get(b) - score.get(a));
        } else {
            sendJson(exchange, 404, "{\"meta\":{\"status\":404,\"msg\":\"Not Found\"}}");
            return;
        }
        int offset = Math.min(Integer.parseInt(query.getOrDefault("offset", "0")), found.size());
        int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
        List<Item> page = found.subList(offset, Math.min(offset + limit, found.size()));
        StringJoiner data = new StringJoiner(",");
        for (Item item : page) {
            // Each item carries only type, id and title, unlike Giphy's API, whose objects also
            // hold fields such as images, url and user data.
            data.add("{\"type\":\"" + item.type + "\",\"id\":\"" + item.id + "\",\"title\":\""
                    + item.title.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
        }
        sendJson(exchange, 200, "{\"data\":[" + data + "],\"pagination\":{\"total_count\":" + found.size()
                + ",\"count\":" + page.size() + ",\"offset\":" + offset
                + "},\"meta\":{\"status\":200,\"msg\":\"OK\",\"response_id\":\"stub\"}}");
    }

    static Set<String> words(String text) {
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    // /media/{id}/200_d.gif: an 8x8 GIF of one colour made from the id
    static void media(HttpExchange exchange) throws IOException {
        // Any known id gets a still 8x8 GIF of one colour, unlike media.giphy.com, which serves
        // the item's own animation.
        String[] path = exchange.getRequestURI().getPath().split("/");
        boolean known = path.length == 4 && path[3].equals("200_d.gif")
                && items.stream().anyMatch(item -> item.id.equals(path[2]));
        if (!known) {
            send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int rgb = path[2].hashCode();
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        gif.writeBytes("GIF89a".getBytes(StandardCharsets.US_ASCII));
        // Screen 8x8 with a 2-colour table (the id's colour, black), then one 8x8 image with LZW
        // minimum code size 2
        gif.writeBytes(new byte[] {8, 0, 8, 0, (byte) 0x80, 0, 0, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb,
                0, 0, 0, 0x2C, 0, 0, 0, 0, 8, 0, 8, 0, 0, 2});
        // Each pixel is a clear code (4) then colour 0, so every code stays 3 bits wide; 5 ends it
        ByteArrayOutputStream lzw = new ByteArrayOutputStream();
        int bits = 0, count = 0;
        for (int code = 0; code <= 128; code++) {
            bits |= (code == 128 ? 5 : code % 2 == 0 ? 4 : 0) << count;
            for (count += 3; count >= 8; count -= 8, bits >>= 8) lzw.write(bits);
        }
        lzw.write(bits);
        gif.write(lzw.size());
        gif.writeBytes(lzw.toByteArray());
        gif.write(0);
        gif.write(0x3B);
        send(exchange, 200, "image/gif", gif.toByteArray());
    }

    static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
