package gamesserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the games server, which can't be had here: a small HTTP server on loopback that
 * answers the two calls the app makes.
 * <ul>
 * <li>{@code .../areonlinecardgamesavailable/}: {@code {"status":true}}.</li>
 * <li>{@code .../getgamesv2/cards}: {@code {"results": GAMES}}, where GAMES is the games file's
 * text, read anew on each call: a JSON array of objects with name, link, thumb, type and
 * packageName. A games file that can't be read gets a 500 answer with no body.</li>
 * <li>any other path: the file of that name beside the games file (a thumb), or 404.</li>
 * </ul>
 * Run it with {@code java stubs/gamesserver/gamesserver/GamesServer.java PORT GAMES_FILE}.
 */
public class GamesServer {
    private final HttpServer server;
    private final Path gamesFile;

    public GamesServer(int port, Path gamesFile) throws IOException {
        this.gamesFile = gamesFile.toAbsolutePath();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The address to give the app as games.api.url. */
    public String apiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    /** The address to give the app as games.status.url. */
    public String statusUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/games/areonlinecardgamesavailable/";
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json";
        if (path.endsWith("/areonlinecardgamesavailable/")) {
            body = "{\"status\":true}".getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/getgamesv2/cards")) {
            if (!Files.isReadable(gamesFile)) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            body = ("{\"results\":" + Files.readString(gamesFile) + "}").getBytes(StandardCharsets.UTF_8);
        } else {
            Path file = gamesFile.resolveSibling(path.substring(path.lastIndexOf('/') + 1));
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file);
            String probed = Files.probeContentType(file);
            type = probed != null ? probed : "application/octet-stream";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        GamesServer server = new GamesServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Games server for " + server.gamesFile + ": start the app with");
        System.out.println("  -Dgames.status.url=" + server.statusUrl() + " -Dgames.api.url=" + server.apiUrl());
    }
}
