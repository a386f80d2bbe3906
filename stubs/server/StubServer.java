// Stand-in for the app's servers (server.example:8080/Downloader/*, vip-server.example:8080/Downloader/*
// and config.example/sites.txt), which are not here. The app reaches it as its HTTP proxy
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so requests arrive with absolute URLs and
// are answered by path alone.
//
// Run from the project root, where it finds its data files in stubs/server/:
//     java stubs/server/StubServer.java <port>        (port 0 picks a free one)

package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Licence and membership answers always refuse; the statistics calls are logged and acknowledged.
 * Every request line is printed to stdout and kept in {@link #requests}.
 */
public class StubServer {
    /**
     * The decoded request URIs (path and query) in the order they arrived, for whoever runs the server in its JVM.
     */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * The folder holding update.json and sites.txt, relative to the project root.
     */
    private static final Path DIR = Paths.get("stubs", "server");

    /**
     * The page VipActivity shows; its button reaches VipActivity's JavaScript bridge.
     */
    private static final String VIP_PAGE = "<!DOCTYPE html>\n"
            + "<html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
            + "<title>会员服务</title></head>\n"
            + "<body style=\"text-align:center;font-family:sans-serif\">\n"
            + "<h3>开通会员</h3>\n"
            + "<p>会员无广告。付款时请在备注中粘贴本机设备号。</p>\n"
            + "<button id=\"donate\" onclick=\"window.local_obj.donate()\">支付宝付款</button>\n"
            + "</body></html>\n";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("listening on " + server.getAddress().getPort());
    }

    /**
     * Starts the server on 127.0.0.1 (port 0 = a free port) and returns it; stop it with stop(0).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        requests.add(path + "?" + exchange.getRequestURI().getQuery());
        switch (path) {
            case "/Downloader/Verify":
                // closead 1 = not a member, needpoint 1 = points needed, no forced update, no deadline.
                send(exchange, 200, "application/json", "{\"closead\":1,\"needpoint\":1,\"update\":0,\"deadline\":0}");
                break;
            case "/Downloader/TempVip":
                // "1": the payment is not confirmed, so the device stays a normal user.
                send(exchange, 200, "text/plain", "1");
                break;
            case "/Downloader/Invite":
                // 0: the invite code is not accepted.
                send(exchange, 200, "text/plain", "0");
                break;
            case "/Downloader/Vip":
                send(exchange, 200, "text/html", VIP_PAGE);
                break;
            case "/Downloader/Update":
                send(exchange, 200, "application/json", read("update.json"));
                break;
            case "/sites.txt":
                send(exchange, 200, "text/plain", read("sites.txt"));
                break;
            case "/Downloader/Records":
            case "/Downloader/Keywords":
            case "/Downloader/BookInfo":
            case "/Downloader/Sites":
            case "/Downloader/AdCount":
                System.out.println("  " + path.substring("/Downloader/".length()) + ": " + exchange.getRequestURI().getQuery());
                send(exchange, 200, "text/plain", "1");
                break;
            default:
                send(exchange, 404, "text/plain", "not found");
                break;
        }
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(DIR.resolve(name)), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
