// Stands in for the Dropbox API v2 server (its api and content hosts) that the Dropbox SDK calls for the
// app's backups: files/list_folder, files/upload, files/download and files/delete, served from a local
// folder over plain HTTP on loopback. Sign-in (OAuth) is not rebuilt: the bearer token is not checked.
// Plain sockets rather than com.sun.net.httpserver, because the SDK looks up the header
// "dropbox-api-result" case-sensitively and that server capitalises header names.
package dropboxstub;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DropboxStubServer {

    private static final JsonFactory JSON = new JsonFactory();

    private final File root;
    private final ServerSocket socket;

    /** Serves the folder root on 127.0.0.1 at port (0 = any free port). */
    public DropboxStubServer(File root, int port) throws IOException {
        this.root = root;
        root.mkdirs();
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void start() {
        Thread thread = new Thread(this::serve, "dropbox-stub");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** Arguments: [folder [port]], by default "dropbox" and 8123. */
    public static void main(String[] args) throws IOException {
        DropboxStubServer server = new DropboxStubServer(new File(args.length > 0 ? args[0] : "dropbox"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8123);
        System.out.println("Dropbox stand-in on " + server.socket.getInetAddress().getHostAddress() + ":"
                + server.getPort() + ", folder " + server.root.getAbsolutePath());
        server.serve();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                new Thread(() -> handle(client), "dropbox-stub-call").start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void handle(Socket client) {
        try (Socket c = client; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            byte[] body = readBody(in, headers);
            String endpoint = request[1].replaceFirst("\\?.*", "");
            String arg = headers.containsKey("dropbox-api-arg") ? headers.get("dropbox-api-arg")
                    : new String(body, StandardCharsets.UTF_8);
            String path = field(arg, "path");
            File file = find(path);
            switch (endpoint) {
                case "/2/files/list_folder":
                    // A file given as path is answered not_found here, where Dropbox answers
                    // list_folder with not_folder; the recursive and limit arguments are not read
                    // either.
                    if (file == null || !file.isDirectory()) {
                        notFound(out, "path");
                    } else {
                        listFolder(out, file);
                    }
                    break;
                case "/2/files/upload":
                    // The mode argument is not read, so an existing file is always overwritten,
                    // where Dropbox's default add mode keeps the existing file.
                    if (file == null) {
                        file = new File(root, path);
                        file.getParentFile().mkdirs();
                    }
                    Files.write(file.toPath(), body);
                    respond(out, 200, null, metadata(file).getBytes(StandardCharsets.UTF_8));
                    break;
                case "/2/files/download":
                    String rev = field(arg, "rev");
                    // A rev other than the current one, which rev builds from the modification
                    // time, is answered not_found, where Dropbox serves the older revision it
                    // names.
                    if (file == null || !file.isFile() || (rev != null && !rev.equals(rev(file)))) {
                        notFound(out, "path");
                    } else {
                        respond(out, 200, metadata(file), Files.readAllBytes(file.toPath()));
                    }
                    break;
                case "/2/files/delete":
                    if (file == null || file.equals(root)) {
                        notFound(out, "path_lookup");
                    } else {
                        String metadata = metadata(file);
                        file.delete();
                        respond(out, 200, null, metadata.getBytes(StandardCharsets.UTF_8));
                    }
                    break;
                // Only the four routes above are served; any other, such as
                // files/list_folder/continue, gets a plain 400.
                default:
                    out.write(("HTTP/1.1 400 Bad Request\r\nContent-Type: text/plain\r\nContent-Length: 20\r\n"
                            + "Connection: close\r\n\r\nUnknown API function").getBytes(StandardCharsets.UTF_8));
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b == -1) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }

    /** The body is sent with a Content-Length or, for uploads of unknown size, chunked. */
    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int size = chunkSize(in); size > 0; size = chunkSize(in)) {
                body.write(readFully(in, size));
                readLine(in);
            }
            while (!readLine(in).isEmpty()) {
                // trailers
            }
            return body.toByteArray();
        }
        return readFully(in, Integer.parseInt(headers.getOrDefault("content-length", "0")));
    }

    private static int chunkSize(InputStream in) throws IOException {
        return Integer.parseInt(readLine(in).replaceFirst(";.*", "").trim(), 16);
    }

    private static byte[] readFully(InputStream in, int size) throws IOException {
        byte[] data = new byte[size];
        for (int read = 0; read < size; ) {
            int n = in.read(data, read, size - read);
            if (n == -1) {
                throw new IOException("connection closed");
            }
            read += n;
        }
        return data;
    }

    /** The string value of a top-level field of a JSON object, or null. */
    private static String field(String json, String name) throws IOException {
        try (JsonParser parser = JSON.createParser(json)) {
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                return null;
            }
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String key = parser.getCurrentName();
                parser.nextToken();
                if (key.equals(name) && parser.getCurrentToken() == JsonToken.VALUE_STRING) {
                    return parser.getText();
                }
                parser.skipChildren();
            }
        }
        return null;
    }

    /** Dropbox paths ("" or "/a/b") ignore case: each part is matched against the folder's names. */
    private File find(String path) {
        if (path == null) {
            return null;
        }
        File file = root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            String[] names = file.list();
            File match = null;
            for (int i = 0; names != null && i < names.length && match == null; i++) {
                if (names[i].equalsIgnoreCase(part)) {
                    match = new File(file, names[i]);
                }
            }
            if (match == null) {
                return null;
            }
            file = match;
        }
        return file;
    }

    private static String rev(File file) {
        return String.format("%015x", file.lastModified());
    }

    private String metadata(File file) throws IOException {
        StringWriter text = new StringWriter();
        try (JsonGenerator json = JSON.createGenerator(text)) {
            json.enable(JsonGenerator.Feature.ESCAPE_NON_ASCII);
            writeMetadata(json, file);
        }
        return text.toString();
    }

    private void writeMetadata(JsonGenerator json, File file) throws IOException {
        String display = "/" + root.toURI().relativize(file.toURI()).getPath().replaceFirst("/$", "");
        json.writeStartObject();
        json.writeStringField(".tag", file.isDirectory() ? "folder" : "file");
        json.writeStringField("name", file.getName());
        // The id is built from the lower-case path, so it changes when the path does, unlike
        // Dropbox ids, which stay with the file.
        json.writeStringField("id", "id:" + display.toLowerCase(Locale.ROOT));
        json.writeStringField("path_lower", display.toLowerCase(Locale.ROOT));
        json.writeStringField("path_display", display);
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            // Both times come from the local file's modification time; a client_modified given on
            // upload is not kept.
            json.writeStringField("client_modified", modified);
            json.writeStringField("server_modified", modified);
            json.writeStringField("rev", rev(file));
            json.writeNumberField("size", file.length());
        }
        json.writeEndObject();
    }

    /** Entries are listed by name, so backups named by their date come oldest first. */
    private void listFolder(OutputStream out, File folder) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        StringWriter text = new StringWriter();
        try (JsonGenerator json = JSON.createGenerator(text)) {
            json.writeStartObject();
            json.writeArrayFieldStart("entries");
            for (File file : files) {
                writeMetadata(json, file);
            }
            json.writeEndArray();
            json.writeStringField("cursor", "cursor:" + folder.getName());
            // Every entry comes in one page, so has_more is always false and the cursor cannot be
            // continued.
            json.writeBooleanField("has_more", false);
            json.writeEndObject();
        }
        respond(out, 200, null, text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A route error (HTTP 409) with a LookupError not_found under the route's tag for the path. */
    private static void notFound(OutputStream out, String tag) throws IOException {
        String error = "{\"error_summary\": \"" + tag + "/not_found/\", \"error\": {\".tag\": \"" + tag + "\", \""
                + tag + "\": {\".tag\": \"not_found\"}}}";
        respond(out, 409, null, error.getBytes(StandardCharsets.UTF_8));
    }

    /** result, when given, goes in the dropbox-api-result header and body is the file's content. */
    private static void respond(OutputStream out, int status, String result, byte[] body) throws IOException {
        // Each reply asks to close the connection, and handle reads only one request per socket,
        // where the Dropbox hosts keep connections open.
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Conflict") + "\r\n"
                + "Content-Type: " + (result == null ? "application/json" : "application/octet-stream") + "\r\n"
                + (result == null ? "" : "dropbox-api-result: " + result + "\r\n")
                + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(body);
    }
}
