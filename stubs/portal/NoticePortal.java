/*
 * Stand-in for the notice portal that BattleCanvas.fetchNotice calls, which can't be had here: an
 * HTTP server that answers GET /common/connect.jsp?gameid=ID with the notice kept for that game id,
 * the UTF-8 text file ID.txt in its folder, and 404 for an id it has no notice for.
 *
 * Start: java stubs/portal/NoticePortal.java PORT FOLDER
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class NoticePortal
{
    /** Serves the notices in folder on this machine's port; port 0 takes a free one. */
    public static HttpServer start(int port, final File folder)
        throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/common/connect.jsp", (HttpExchange exchange) -> {
            String query = exchange.getRequestURI().getQuery();
            String id = query != null && query.startsWith("gameid=") ? query.substring(7) : "";
            File notice = new File(folder, id + ".txt");
            if(!exchange.getRequestMethod().equals("GET") || !id.matches("\\w+") || !notice.isFile())
            {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(notice.toPath());
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args)
        throws IOException
    {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Notice portal on port " + server.getAddress().getPort());
    }
}
