/*
 * Stand-in for the servers the app asks (app.expo-organizer.example, content.example and the
 * AppReach API at app.app-reach.com/api/1/), which can't be had here. One small HTTP server on
 * port 80 of this machine; stubs/hosts, given to the JVM as -Djdk.net.hosts.file, points those
 * names at it, whatever host is asked:
 * - GET serves the files of a content folder laid out as the URL paths; a missing x.zip whose
 *   folder x exists is sent as a zip of that folder's contents.
 * - POST /api/1/register|report|segment/ answers <result_code>; /api/1/ad/ also answers the url
 *   of the announcement page (/announce/index.html of the content folder). Each request's form
 *   parameters are kept for a test to read.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {

    public static final File CONTENT = new File("stubs/content");

    private static HttpServer server;
    private static volatile File root = CONTENT;

    /** The result_code the AppReach stand-in answers ("0"); only a test's own call changes it. */
    public static volatile String appReachResultCode = "0";

    /** Form parameters of each AppReach request, with its endpoint under "path". */
    public static final List<Map<String, String>> appReachRequests = new ArrayList<>();

    /** Starts the server once per JVM (again after stop()), serving the given folder. */
    public static synchronized void start(File folder) throws IOException {
        root = folder;
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/", StubServer::handle);
            server.start();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.startsWith("/api/1/")) {
            body = appReach(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } else {
            body = content(new File(root, path));
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] content(File file) throws IOException {
        if (file.isFile()) {
            return Files.readAllBytes(file.toPath());
        }
        File folder = new File(file.getPath().replaceFirst("\\.zip$", ""));
        if (!file.getName().endsWith(".zip") || !folder.isDirectory()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, folder, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        for (File child : folder.listFiles()) {
            if (child.isDirectory()) {
                addToZip(zip, child, prefix + child.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + child.getName()));
                zip.write(Files.readAllBytes(child.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static byte[] appReach(String path, String form) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("path", path);
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        synchronized (appReachRequests) {
            appReachRequests.add(params);
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><result_code>" + appReachResultCode + "</result_code>";
        if (path.equals("/api/1/ad/")) {
            xml += "<url><![CDATA[http://app.app-reach.com/announce/index.html]]></url>";
        }
        return (xml + "</response>").getBytes(StandardCharsets.UTF_8);
    }
}
