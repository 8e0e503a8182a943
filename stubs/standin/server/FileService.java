// Stand-in for the PDF file server of the signing screens: GET /files/<name> serves a file that was put here
// (the screen's pdfUrl), and POST /upload takes the signed PDF as a multipart form (part "file", field "dataId")
// and stores it, so a test can read back what was uploaded.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileService {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Uploads by their dataId field ("" without one). */
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    /** One stored upload. */
    public static final class Upload {
        public final String fileName;
        public final byte[] content;

        Upload(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }
    }

    /** Serves a new file service on the stand-in server (replacing one it had) and returns it. */
    public static FileService register(StandInServer server) {
        FileService service = new FileService();
        server.route("/files/*", service::download);
        server.route("/upload", service::upload);
        return service;
    }

    /** Makes GET /files/<name> serve content. */
    public void put(String name, byte[] content) {
        files.put(name, content);
    }

    /** The upload stored under dataId, or null. */
    public Upload uploaded(String dataId) {
        return uploads.get(dataId == null ? "" : dataId);
    }

    private StandInServer.Reply download(StandInServer.Request request) {
        byte[] content = files.get(request.path.substring("/files/".length()));
        return content == null ? StandInServer.Reply.status(404, "no such file")
                : StandInServer.Reply.bytes("application/pdf", content);
    }

    private StandInServer.Reply upload(StandInServer.Request request) {
        String type = request.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (!"POST".equals(request.method) || at < 0) {
            return StandInServer.Reply.status(400, "multipart form expected");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        byte[] content = null;
        // ISO-8859-1 maps each byte to one char, so the file part's bytes come back unchanged.
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + type.substring(at + "boundary=".length()))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            String headers = part.substring(0, headersEnd);
            String value = part.substring(headersEnd + 4, part.length() - 2);
            Matcher name = NAME.matcher(headers);
            Matcher file = FILENAME.matcher(headers);
            if (file.find()) {
                fileName = file.group(1);
                content = value.getBytes(StandardCharsets.ISO_8859_1);
            } else if (name.find()) {
                fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (content == null) {
            return StandInServer.Reply.status(400, "no file part");
        }
        String dataId = fields.get("dataId");
        uploads.put(dataId == null ? "" : dataId, new Upload(fileName, content));
        return StandInServer.Reply.json("{\"code\":200,\"message\":\"\"}");
    }
}
