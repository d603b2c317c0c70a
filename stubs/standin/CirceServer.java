/*
 * STAND-IN for the Circe document transformation server, which can't be had here. Own code,
 * written from what CirceClient sends and reads. It listens on loopback only:
 *   CIRCE_SECRET=... CIRCE_APP_UUID=... java -cp "target/classes:target/lib/*" standin.CirceServer PORT
 * POST job/ (and job/?block=1), GET job/<uuid> and GET transformations/, signed as the client
 * signs them, with one transformation: html2pdf, rendered by openhtmltopdf.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;

public class CirceServer {

    private static final Map<String, Map<String, Object>> TRANSFORMATIONS = Map.of("html2pdf", Map.of(
            "label", "HTML to PDF",
            "help", "Renders each .html file as a .pdf file of the same base name",
            "options", List.of()));

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, byte[]> results = new ConcurrentHashMap<>();
    private final String secret;
    private final String appUuid;
    private final HttpServer server;

    public CirceServer(int port, String secret, String appUuid) throws IOException {
        this.secret = secret;
        this.appUuid = appUuid;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/job/", this::job);
        server.createContext("/transformations/", ex -> send(ex, 200, mapper.writeValueAsBytes(TRANSFORMATIONS)));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CirceServer server = new CirceServer(Integer.parseInt(args[0]), System.getenv("CIRCE_SECRET"), System.getenv("CIRCE_APP_UUID"));
        System.out.println("Circe stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }

    private void job(HttpExchange ex) throws IOException {
        try {
            boolean post = "POST".equals(ex.getRequestMethod());
            String uuid = ex.getRequestURI().getPath().substring("/job/".length());
            byte[] signed = post ? ex.getRequestBody().readAllBytes() : uuid.getBytes(StandardCharsets.UTF_8);
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"), signed)) {
                send(ex, 403, "Access denied".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!post) {
                byte[] result = results.get(uuid);
                send(ex, result == null ? 404 : 200, result == null ? new byte[0] : result);
                return;
            }
            Map<String, byte[]> files = untar(signed);
            JsonNode jobJson = mapper.readTree(files.remove("job.json"));
            for (JsonNode transformation : jobJson.path("transformations")) {
                String name = transformation.path("name").asText();
                if (!TRANSFORMATIONS.containsKey(name)) {
                    send(ex, 400, ("Unknown transformation " + name).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                files = html2pdf(files);
            }
            uuid = UUID.randomUUID().toString();
            byte[] result = tar(files);
            results.put(uuid, result);
            if (jobJson.hasNonNull("notify_hook"))
                HttpClient.newHttpClient().sendAsync(HttpRequest.newBuilder(URI.create(jobJson.get("notify_hook").asText()))
                        .POST(HttpRequest.BodyPublishers.ofString(uuid)).build(), HttpResponse.BodyHandlers.discarding());
            boolean block = "block=1".equals(ex.getRequestURI().getQuery());
            send(ex, 200, block ? result : uuid.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean authorized(String authorization, byte[] signed) throws Exception {
        if (authorization == null || !authorization.startsWith(appUuid + " "))
            return false;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] expected = Hex.encodeHexString(mac.doFinal(signed)).getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(expected, authorization.substring(appUuid.length() + 1).getBytes(StandardCharsets.UTF_8));
    }

    /** Each .html file becomes a .pdf file of the same base name; the other files are kept. */
    private static Map<String, byte[]> html2pdf(Map<String, byte[]> files) throws IOException {
        Map<String, byte[]> out = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String name = file.getKey();
            if (!name.endsWith(".html")) {
                out.put(name, file.getValue());
                continue;
            }
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();
            builder.withW3cDocument(new W3CDom().fromJsoup(Jsoup.parse(new String(file.getValue(), StandardCharsets.UTF_8))), null);
            builder.toStream(pdf);
            builder.run();
            out.put(name.substring(0, name.length() - ".html".length()) + ".pdf", pdf.toByteArray());
        }
        return out;
    }

    private static Map<String, byte[]> untar(byte[] archive) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new ByteArrayInputStream(archive)))) {
            for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; )
                if (!entry.isDirectory())
                    files.put(entry.getName(), tar.readAllBytes());
        }
        return files;
    }

    private static byte[] tar(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                TarArchiveEntry entry = new TarArchiveEntry(file.getKey());
                entry.setSize(file.getValue().length);
                tar.putArchiveEntry(entry);
                tar.write(file.getValue());
                tar.closeArchiveEntry();
            }
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
