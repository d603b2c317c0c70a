/*
 * Tests the Circe client library and its command line against one local server. The server starts
 * once, on a port the system picks, and a client bound to it is shared by all tests. Each test
 * writes its HTML inputs into its own temporary folder. The command-line tests run CirceClient in
 * a child JVM, with the endpoint, app id and secret passed as environment variables. Results are
 * checked by listing the entry names of the gzip tar archives that come back.
 */
package fr.lorvetor.certic.circe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.CirceServer;

/**
 * The client's jobs against the transformation-server stand-in, on a free loopback port.
 */
class CirceClientTest {
    /**
     * The server and the shared client get the same secret and app id, so its requests pass the
     * server's check; the tests that use a different secret expect a 403.
     */
    static final String SECRET = "test-secret";
    static final String APP_UUID = "0b6f6f1e-test-app";
    static CirceServer server;
    static String endPoint;
    static CirceClient client;

    /**
     * This is an instance field, so each test gets a fresh folder; html() writes into it and
     * commandLine() runs there.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system choose a free port; getPort() then reports the bound one, from
        // which endPoint is built.
        server = new CirceServer(0, SECRET, APP_UUID);
        endPoint = "http://127.0.0.1:" + server.getPort() + "/";
        // The client is static and created once, so every test shares it and it must keep no state
        // between jobs.
        client = new CirceClient(endPoint, SECRET, APP_UUID);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * Writes a small page whose h1 is the given name and returns it; the parent folders are
     * created so nested names such as folder/b.html work.
     */
    private File html(String name) throws IOException {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, "<html><body><h1>" + name + "</h1></body></html>");
        return file.toFile();
    }

    private CirceJob htmlJob() throws IOException {
        // Each call rewrites a.html and returns a new job holding it with the html2pdf
        // transformation.
        return client.makeNewJob().addTransformation(new CirceTransformation("html2pdf")).addFile(html("a.html"));
    }

    /**
     * Names are collected in archive order, so the assertEquals on lists also checks the order of
     * the entries.
     */
    private static List<String> entries(File archive) throws IOException {
        List<String> names = new ArrayList<>();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(archive)))) {
            for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; )
                names.add(entry.getName());
        }
        return names;
    }

    /** Whether this JVM still holds the file open, from its descriptors in /proc. */
    private static boolean isOpen(File file) throws IOException {
        // Works only where /proc exists; each entry there is a link to a file this JVM has open,
        // and getCanonicalPath follows the link. Without /proc, newDirectoryStream throws.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            for (Path descriptor : descriptors)
                if (file.getCanonicalPath().equals(descriptor.toFile().getCanonicalPath()))
                    return true;
        }
        return false;
    }

    /** Runs the command line in its own JVM, in the test folder; a null secret leaves CIRCE_SECRET unset. */
    private String[] commandLine(String secret, String... args) throws Exception {
        // Same java binary and classpath as the test JVM, with CirceClient as the main class and
        // the given arguments after it.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), CirceClient.class.getName()));
        command.addAll(List.of(args));
        // The working folder makes relative arguments and results.tar.gz resolve in the test
        // folder; stderr is merged so a single stream carries all messages.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        builder.environment().put(CirceClient.CIRCE_ENDPOINT, endPoint);
        builder.environment().put(CirceClient.CIRCE_APP_UUID, APP_UUID);
        // Removed first so that a CIRCE_SECRET inherited from the test's own environment cannot
        // leak in when secret is null.
        builder.environment().remove(CirceClient.CIRCE_SECRET);
        if (secret != null)
            builder.environment().put(CirceClient.CIRCE_SECRET, secret);
        Process process = builder.start();
        // The output is read to its end before waitFor, so a child that fills the pipe buffer
        // cannot block forever.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Index 0 holds the exit status as a string and index 1 the combined output.
        return new String[] {String.valueOf(process.waitFor()), output};
    }

    @Test
    void commandLineSubmitsFilesAndFoldersAndWritesResults() throws Exception {
        html("a.html");
        html("folder/b.html");
        // The first argument is a comma-separated list of files and folders; the folder's b.html
        // is expected as a top-level b.pdf next to a.pdf.
        String[] run = commandLine(SECRET, "a.html,folder", "html2pdf");
        // The output is the failure message, so a failing run shows what the child printed.
        assertEquals("0", run[0], run[1]);
        assertTrue(run[1].contains("Done - Result file : results.tar.gz"));
        assertEquals(List.of("a.pdf", "b.pdf"), entries(dir.resolve("results.tar.gz").toFile()));
    }

    @Test
    void commandLinePollWritesEarlierJobResults() throws Exception {
        CirceJob job = htmlJob();
        client.sendJob(job);
        // The uuid comes from a non-blocking send by this JVM's client, so the child only polls
        // for a job it did not send.
        String[] run = commandLine(SECRET, "-poll", job.getUuid());
        assertEquals("0", run[0], run[1]);
        assertEquals(List.of("a.pdf"), entries(dir.resolve("results.tar.gz").toFile()));
    }

    @Test
    void commandLineErrors() throws Exception {
        html("a.html");
        String[] usage = commandLine(SECRET, "a.html");
        assertEquals("255", usage[0]);
        assertTrue(usage[1].contains("Usage"));
        String[] unset = commandLine(null, "a.html", "html2pdf");
        assertEquals("255", unset[0]);
        assertTrue(unset[1].contains("Please set env var CIRCE_SECRET"));
        // The expected path is absolute, resolved against the working folder; this run's exit
        // status is not checked.
        String[] missing = commandLine(SECRET, "a.html,missing.html", "html2pdf");
        assertTrue(missing[1].contains("File " + new File(dir.toFile(), "missing.html").getAbsolutePath() + " does not exist"));
        String[] denied = commandLine("wrong-secret", "a.html", "html2pdf");
        assertEquals("255", denied[0]);
        assertTrue(denied[1].contains("403 - Access denied"));
        // The folder is fresh for this test, so none of the four failing runs may have written a
        // result archive.
        assertFalse(Files.exists(dir.resolve("results.tar.gz")));
    }

    @Test
    void blockingSendWritesResultArchive() throws Exception {
        CirceJob job = htmlJob();
        File destination = dir.resolve("out.tar.gz").toFile();
        client.sendJob(job, destination.getPath(), true);
        // With a destination given, the job's result file is that same path.
        assertEquals(destination, job.getResultFile());
        assertEquals(List.of("a.pdf"), entries(destination));

        CirceJob toTemp = htmlJob();
        // Without a destination the result goes to a file the client chooses; the test only reads
        // it through getResultFile().
        client.sendJob(toTemp, true);
        assertEquals(List.of("a.pdf"), entries(toTemp.getResultFile()));
    }

    @Test
    void nonBlockingSendThenPoll() throws Exception {
        CirceJob job = htmlJob();
        client.sendJob(job);
        assertNotNull(job.getUuid());
        File destination = dir.resolve("polled.tar.gz").toFile();
        // The job is already on the server, so polling finds its result well within the 2000
        // limit.
        client.pollJob(job, destination.getPath(), 100, 2000);
        assertEquals(List.of("a.pdf"), entries(destination));

        // The server answers 404 for a uuid it never issued, so this poll can only end in a
        // timeout exception.
        CirceJob unknown = client.makeNewJob().setUuid("no-such-job");
        CirceClientException timeout = assertThrows(CirceClientException.class,
                () -> client.pollJob(unknown, destination.getPath(), 50, 200));
        assertTrue(timeout.getMessage().startsWith("Poll Job Result Timeout"));
    }

    @Test
    void listsAvailableTransformations() {
        List<CirceTransformation> transformations = client.getAvailableTransformations();
        assertEquals(1, transformations.size());
        CirceTransformation html2pdf = transformations.get(0);
        assertEquals("html2pdf", html2pdf.getName());
        assertEquals("HTML to PDF", html2pdf.getDescription().getLabel());
        assertFalse(html2pdf.getDescription().getHelp().isEmpty());
        // The listed transformation is expected to declare no options, as an empty list and not
        // null.
        assertEquals(List.of(), html2pdf.getDescription().getOptions());
    }

    @Test
    void extractsResultFilesThenRemovesThem() throws Exception {
        CirceJob job = htmlJob();
        client.sendJob(job, true);
        List<File> files = job.resultFiles();
        // Extracting the files must leave the archive closed, or it could not be removed later on
        // some systems.
        assertFalse(isOpen(job.getResultFile()));
        assertEquals(1, files.size());
        assertEquals("a.pdf", files.get(0).getName());
        assertTrue(files.get(0).isFile());
        job.removeTempFiles();
        // removeTempFiles is expected to delete the extracted files themselves.
        assertFalse(files.get(0).exists());
    }

    @Test
    void helpersConvertHtmlToPdf() throws Exception {
        byte[] pdf = new Helpers(client).html2pdf("<html><body><p>Bonjour</p></body></html>");
        // Every PDF file begins with the ASCII header %PDF.
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
    }

    @Test
    void notifyHookIsCalledWithJobUuid() throws Exception {
        CompletableFuture<String> notified = new CompletableFuture<>();
        // A second local server on a free loopback port stands for the hook; its handler completes
        // the future with the request body.
        HttpServer hook = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        hook.createContext("/done", exchange -> {
            notified.complete(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with length -1 tells the HTTP server that no response body follows.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        hook.start();
        try {
            CirceJob job = htmlJob().setNotifyHook("http://127.0.0.1:" + hook.getAddress().getPort() + "/done");
            client.sendJob(job);
            // Waits at most 10 s for the body, which must equal the job's uuid; the finally block
            // stops the hook even when this fails.
            assertEquals(job.getUuid(), notified.get(10, TimeUnit.SECONDS));
        } finally {
            hook.stop(0);
        }
    }

    @Test
    void libraryErrors() throws Exception {
        CirceClientException denied = assertThrows(CirceClientException.class,
                () -> new CirceClient(endPoint, "wrong-secret", APP_UUID).sendJob(htmlJob(), true));
        assertTrue(denied.getMessage().startsWith("403 - Access denied"));

        CirceJob unknown = client.makeNewJob().addTransformation(new CirceTransformation("nosuch")).addFile(html("a.html"));
        CirceClientException rejected = assertThrows(CirceClientException.class, () -> client.sendJob(unknown));
        assertTrue(rejected.getMessage().startsWith("Job sent error / http status = 400"));

        // A blocking send with a null destination must be refused before anything is sent.
        CirceClientException noDestination = assertThrows(CirceClientException.class, () -> client.sendJob(htmlJob(), null, true));
        assertEquals("Destination file cannot be null when wait is true", noDestination.getMessage());

        CirceJob job = client.makeNewJob();
        // A job that was never sent has no archive to extract.
        assertEquals("No job result yet", assertThrows(CirceClientException.class, job::resultFiles).getMessage());

        // An entry that would land outside the extraction folder is refused
        File evil = dir.resolve("evil.tar.gz").toFile();
        // Builds an archive whose single entry has a parent-folder path; the size set must match
        // the one byte written, or closeArchiveEntry throws.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(evil)))) {
            TarArchiveEntry entry = new TarArchiveEntry("../evil.txt");
            entry.setSize(1);
            tar.putArchiveEntry(entry);
            tar.write('x');
            tar.closeArchiveEntry();
        }
        job.setResultFile(evil);
        // Extraction must refuse the whole archive, reported with a generic message.
        assertEquals("could not decompress archive", assertThrows(CirceClientException.class, job::resultFiles).getMessage());
    }
}
