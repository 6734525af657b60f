// Stand-in for the server the playlists' tracks live on: it serves the small tagged MP3 files in
// stubs/tracks at http://localhost:8642/<name>.mp3, and /stream as an endless audio stream.
// Start it from the project's root: java stubs/TrackServer.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public class TrackServer {
    static final Path TRACKS = Paths.get("stubs", "tracks");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", TrackServer::serveFile);
        server.createContext("/stream", TrackServer::serveStream);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Serving " + TRACKS.toAbsolutePath() + " at http://localhost:" + port + "/");
    }

    static void serveFile(HttpExchange exchange) throws IOException {
        Path file = TRACKS.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName() + "");
        if (!file.toString().endsWith(".mp3") || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // A live stream has no end: the first track is sent over and over, at about its own pace,
    // until the client goes.
    static void serveStream(HttpExchange exchange) throws IOException {
        byte[] body = Files.readAllBytes(TRACKS.resolve("track1.mp3"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(body);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException gone) {
            exchange.close();
        }
    }
}
