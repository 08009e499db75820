package billing;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the carrier's billing service that ModemHandler talks to. It is not a billing
 * service: it answers each step of the game's payment in the form that PaymentInfo parses, and it
 * always answers unpaid. The game reaches it through the JVM's proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so every URL that it hands back is built
 * from the host that the request names (X-Online-Host, else Host).
 * Start: java -cp target/classes billing.BillingStandIn PORT
 */
public class BillingStandIn implements HttpHandler {

    static final String FEE_INFO = "/WapOnline/getFeeInfo.do";
    static final String PAY = "/WapOnline/pay.do";
    static final String RESULT = "/WapOnline/result.do";

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new BillingStandIn());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("billing stand-in on 127.0.0.1:" + args[0]);
    }

    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = exchange.getRequestHeaders().getFirst("X-Online-Host");
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host");
        }
        String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        String path = uri.getPath();
        if (path.equals(FEE_INFO)) {
            send(exchange, 200, "OK\n" + "url=http://" + host + PAY + query + "\r\n"
                    + "description=Activation of the full game\r\n" + "price=6\r\n"
                    + "content=Full game\r\n");
        } else if (path.equals(PAY)) {
            exchange.getResponseHeaders().set("Location", "http://" + host + RESULT + query);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        } else if (path.equals(RESULT)) {
            send(exchange, 200, "OK\nhRet=1\nstatus=Unpaid: this stand-in takes no payment\n");
        } else {
            send(exchange, 404, "unknown path " + path + "\n");
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
