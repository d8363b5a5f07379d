// Stand-in for the feed and media web hosts: serves the files of a local folder over HTTP.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET of files under a root folder, with a content type by extension and byte ranges ("bytes=N-" or "bytes=N-M").
 */
public class WebServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    final HttpServer server;
    private final File root;

    private WebServer(HttpServer server, File root) {
        this.server = server;
        this.root = root;
    }

    public static WebServer start(int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        WebServer web = new WebServer(server, root);
        server.createContext("/", web::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return web;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            File file = new File(root, ex.getRequestURI().getPath());
            if (!file.isFile()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            long length = file.length();
            long from = 0;
            long to = length - 1;
            int code = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range.trim());
            // A suffix range such as "bytes=-500", or a list of several ranges, does not match the
            // pattern, so the whole file is sent with 200 here. HTTP servers that follow the range
            // standard answer a suffix range with the last bytes of the file and a 206.
            if (m != null && m.matches()) {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty())
                    to = Math.min(to, Long.parseLong(m.group(2)));
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
            }
            ex.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            long count = to - from + 1;
            ex.sendResponseHeaders(code, count == 0 ? -1 : count);
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
                in.seek(from);
                byte[] buf = new byte[8192];
                while (count > 0) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                    if (n < 0)
                        break;
                    out.write(buf, 0, n);
                    count -= n;
                }
            }
        } finally {
            ex.close();
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "xml":
                return "application/xml; charset=utf-8";
            case "mp3":
                return "audio/mpeg";
            case "png":
                return "image/png";
            default:
                return "application/octet-stream";
        }
    }

    public static void main(String[] args) throws IOException {
        WebServer web = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + web.port());
    }
}
