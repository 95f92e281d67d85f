// Stand-in for the access-control server that MibevoCore.newMibevoIntent(context, id, mimkId, back)
// asks for a join link (the real one can't be had here). It answers GET ...?id=ID&mimkID=MEMBER
// from a rooms file of "meeting id = join link" lines.
// Run: java stubs/AccessControlServer.java <port> <rooms file>

import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class AccessControlServer {
    public static void main(String[] args) throws Exception {
        final Properties rooms = new Properties();
        try (FileReader reader = new FileReader(args[1])) {
            rooms.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String id = null;
            String query = exchange.getRequestURI().getQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("id=")) {
                    id = pair.substring(3);
                }
            }
            String link = id == null ? null : rooms.getProperty(id);
            String body = link != null
                    ? "{\"deeplink\": \"" + json(link) + "\"}"
                    : "{\"deeplink\": \"\", \"message\": \"Unknown meeting id: " + json(String.valueOf(id)) + "\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Access-control stand-in on http://localhost:" + args[0] + "/access?id=");
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
