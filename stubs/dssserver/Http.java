/*
 * Stand-in part: the HTTP/1.1 layer of the stand-in signature server (see DssServer). A tiny own reader and writer
 * over the TLS socket, because com.sun.net.httpserver rewrites the case of response header names, while the SDK looks
 * up "api-supported-versions" and "CPDSS-TotalPageCount" case-sensitively. One request per connection.
 */
package dssserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class Http {

    static final String JSON = "application/json; charset=utf-8";
    static final String BINARY = "application/octet-stream";

    private Http() {
    }

    static final class Request {
        String method;
        /** Path without the leading "/" and without the query. */
        String path;
        final Map<String, String> query = new HashMap<>();
        /** Header names in lower case; values as ISO-8859-1 text of the raw bytes. */
        final Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static final class Reply {
        final int code;
        final String contentType;
        final byte[] body;
        /** Sent with the names exactly as given. */
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int code, Object json) {
            return new Reply(code, JSON, json.toString().getBytes(StandardCharsets.UTF_8));
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Returns null when the peer closed the connection before a request line. */
    static Request read(InputStream in) throws IOException {
        String line = line(in);
        if (line == null || line.isEmpty()) return null;
        String[] parts = line.split(" ");
        if (parts.length < 2) throw new IOException("Bad request line: " + line);
        Request r = new Request();
        r.method = parts[0];
        String target = parts[1];
        int q = target.indexOf('?');
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                r.query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            target = target.substring(0, q);
        }
        r.path = target.startsWith("/") ? target.substring(1) : target;
        while ((line = line(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) r.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        String length = r.header("Content-Length");
        if ("chunked".equalsIgnoreCase(r.header("Transfer-Encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int size;
            while ((size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0) {
                body.write(in.readNBytes(size));
                line(in);
            }
            while ((line = line(in)) != null && !line.isEmpty()) ; // trailers
            r.body = body.toByteArray();
        } else if (length != null) {
            int n = Integer.parseInt(length);
            r.body = in.readNBytes(n);
            if (r.body.length != n) throw new IOException("Body cut short");
        }
        return r;
    }

    static void write(OutputStream out, Reply reply, boolean head) throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(reply.code).append(' ').append(reason(reply.code)).append("\r\n");
        sb.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))).append("\r\n");
        if (reply.contentType != null) sb.append("Content-Type: ").append(reply.contentType).append("\r\n");
        for (Map.Entry<String, String> h : reply.headers.entrySet()) sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        sb.append("Content-Length: ").append(reply.body.length).append("\r\n");
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!head) out.write(reply.body);
        out.flush();
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            default: return "Internal Server Error";
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** A CRLF-terminated line as ISO-8859-1, or null at the end of the stream before any byte. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            if (c != '\r') b.write(c);
        }
        if (c == -1 && b.size() == 0) return null;
        return b.toString(StandardCharsets.ISO_8859_1);
    }
}
