/*
 * Tests CertManagerImpl against a loopback HttpServer that each test starts fresh and stops
 * afterwards. Downloads are checked by the file they leave in a temporary folder and by the name
 * passed to the callback. verify is checked by its result code for each configuration. upload is
 * checked by the multipart body, which the server hands back through a one-slot queue.
 */
package app.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertManagerImplTest {
    private HttpServer server;
    private String base;
    /**
     * Holds the one request body the upload handler receives; a capacity of 1 fits the single
     * upload a test makes.
     */
    private final BlockingQueue<String> posted = new ArrayBlockingQueue<>(1);

    @Before
    public void setUp() throws Exception {
        // A file server for this test only: GET /files/doc.pdf serves bytes, POST /upload keeps the body.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Contexts match by path prefix, so /files/missing.pdf matches neither context and the
        // server answers it with 404.
        server.createContext("/files/doc.pdf", exchange -> {
            byte[] body = "%PDF-1.4 test".getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/upload", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The body is queued before the response is sent, so it is already waiting once the
            // client sees the 200.
            posted.add(body.toString("UTF-8"));
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // Port 0 let the system choose a free port, so the real one is read back here.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadSavesTheFileUnderItsLastUrlSegment() throws Exception {
        File dir = Files.createTempDirectory("download").toFile();
        BlockingQueue<String> names = new ArrayBlockingQueue<>(2);
        CertManager manager = new CertManagerImpl(null, false);
        manager.download(base + "/files/doc.pdf", dir.getPath(), names::add);
        // poll waits up to 10 seconds for the callback rather than assuming it ran before download
        // returned.
        assertEquals("doc.pdf", names.poll(10, TimeUnit.SECONDS));
        assertEquals("%PDF-1.4 test", new String(Files.readAllBytes(new File(dir, "doc.pdf").toPath()), StandardCharsets.ISO_8859_1));

        manager.download(base + "/files/missing.pdf", dir.getPath(), names::add);
        // A failed download reports an empty name and leaves no file behind.
        assertEquals("", names.poll(10, TimeUnit.SECONDS));
        assertFalse(new File(dir, "missing.pdf").exists());
    }

    @Test
    public void verifyTellsWhetherTheUploadServiceIsConfigured() {
        BlockingQueue<SignResult> results = new ArrayBlockingQueue<>(3);
        new CertManagerImpl(null, false).verify(results::add);
        new CertManagerImpl(null, true, "").verify(results::add);
        new CertManagerImpl(null, true, base + "/upload").verify(results::add);
        // poll without a timeout returns null if no result came, so these lines need verify to
        // call back before returning; the three codes follow construction order.
        assertEquals(0, results.poll().getCode());
        // Upload switched on but with an empty address gives 5004.
        assertEquals(5004, results.poll().getCode());
        assertEquals(0, results.poll().getCode());
    }

    @Test
    public void uploadPostsTheSignedFileWithItsDataId() throws Exception {
        BlockingQueue<SignResult> results = new ArrayBlockingQueue<>(1);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", "signed.pdf",
                RequestBody.create("%PDF signed".getBytes(StandardCharsets.UTF_8), MediaType.parse("application/pdf")));
        new CertManagerImpl(null, true, base + "/upload").upload(part, "42", results::add);
        assertEquals(0, results.poll(10, TimeUnit.SECONDS).getCode());
        String body = posted.poll(1, TimeUnit.SECONDS);
        // The file part carries its file name and its bytes.
        assertTrue(body.contains("filename=\"signed.pdf\"") && body.contains("%PDF signed"));
        // The id travels as a separate form field named dataId.
        assertTrue(body.contains("name=\"dataId\"") && body.contains("42"));
    }
}
