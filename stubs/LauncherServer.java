/*
 * Stand-in for the launcher server and the repository server that DownloadClient talks to; it is
 * not part of the program and only lets the client run on this machine. A single-file program that
 * needs nothing but the JDK:
 *
 *   java stubs/LauncherServer.java DIRECTORY PORT      (PORT 0 picks a free port)
 *
 * /synergo-launcher/FrameworkSettings?...&mandant-name=M answers DIRECTORY/mandanten/M.properties,
 * or ERRORLEVEL and ERRORMESSAGE when there is no such file. Every other path answers the file
 * under DIRECTORY (GET and HEAD, 404 when missing), so http://localhost:PORT/repo1 serves the
 * repository in DIRECTORY/repo1.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class LauncherServer {

    private static final String SETTINGS_PATH = "/synergo-launcher/FrameworkSettings";

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Aufruf: java stubs/LauncherServer.java VERZEICHNIS PORT");
            System.exit(1);
        }
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> answer(root, exchange));
        server.start();
        System.out.println("LauncherServer: http://localhost:" + server.getAddress().getPort() + " -> " + root);
    }

    private static void answer(Path root, HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            byte[] body;
            if (SETTINGS_PATH.equals(path)) {
                String mandant = parameter(exchange.getRequestURI().getRawQuery(), "mandant-name");
                Path settings = mandant == null ? null : inside(root.resolve("mandanten"), mandant + ".properties");
                body = settings != null && Files.isRegularFile(settings) ? Files.readAllBytes(settings)
                        : ("ERRORLEVEL=1\nERRORMESSAGE=Mandant '" + mandant + "' ist nicht bekannt.\n").getBytes(StandardCharsets.ISO_8859_1);
            } else {
                Path file = inside(root, path.substring(1));
                if (file != null && Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                } else {
                    status = 404;
                    body = ("Nicht gefunden: " + path).getBytes(StandardCharsets.UTF_8);
                }
            }
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(status, head ? -1 : body.length);
            if (!head) {
                exchange.getResponseBody().write(body);
            }
        }
    }

    /** The file under dir, or null when the name leads outside of it. */
    private static Path inside(Path dir, String name) {
        Path file = dir.resolve(name).normalize();
        return file.startsWith(dir) ? file : null;
    }

    private static String parameter(String rawQuery, String name) {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && name.equals(pair.substring(0, eq))) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}
