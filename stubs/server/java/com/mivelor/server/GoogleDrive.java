/*
 * Stand-in for Google Drive API v2 (www.googleapis.com/drive/v2 and /upload/drive/v2), the calls the
 * app makes: files list (queries "'<id>' in parents and trashed=false", maxResults, pageToken, newest
 * first), insert (a folder from metadata, or a file by resumable upload), get (metadata with a
 * download address, or the content with alt=media), delete, and children list. Each account's files
 * are kept on disk, one folder per e-mail: <id> holds the content and <id>.properties the metadata.
 * Requests carry a Google token issued by GoogleOAuth with a Drive scope.
 */
package com.mivelor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class GoogleDrive implements HttpHandler {

    private static final String BASE = "https://www.googleapis.com";
    private static final Pattern PARENT_QUERY = Pattern.compile("'([^']+)' in parents");

    private static final java.util.concurrent.atomic.AtomicLong SEQUENCE = new java.util.concurrent.atomic.AtomicLong();

    private final GoogleOAuth google;
    private final File root;
    /** Resumable uploads under way: session id to the account folder and the new file's id. */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();

    public GoogleDrive(GoogleOAuth google, File root) {
        this.google = google;
        this.root = root;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        GoogleOAuth.Grant grant = google.grant(exchange);
        if (grant == null || !grant.scope.contains("auth/drive")) {
            StandInServer.respond(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
            return;
        }
        File account = new File(root, grant.email);
        account.mkdirs();
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String[] parts = path.split("/");   // "", drive|upload, ...
        if (path.startsWith("/upload/drive/v2/files")) {
            upload(exchange, account, query);
        } else if (path.equals("/drive/v2/files") && method.equals("GET")) {
            // Only the parent clause of q is read, so other terms such as a mimeType or title
            // filter are ignored, whereas Drive applies them all; a q with no parent clause lists
            // every file of the account.
            Matcher parent = PARENT_QUERY.matcher(query.getOrDefault("q", ""));
            list(exchange, account, parent.find() ? parent.group(1) : null, query, false);
        } else if (path.equals("/drive/v2/files") && method.equals("POST")) {
            String id = UUID.randomUUID().toString().replace("-", "");
            writeMeta(account, id, body(exchange));
            new File(account, id).createNewFile();
            StandInServer.respond(exchange, 200, json(account, id));
        } else if (parts.length == 6 && parts[5].equals("children")) {
            list(exchange, account, parts[4], query, true);
        } else if (parts.length == 5 && new File(account, parts[4] + ".properties").exists()) {
            String id = parts[4];
            if (method.equals("DELETE")) {
                delete(account, id);
                exchange.sendResponseHeaders(204, -1);
            } else if ("media".equals(query.get("alt"))) {
                File content = new File(account, id);
                exchange.sendResponseHeaders(200, content.length() == 0 ? -1 : content.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(content.toPath(), out);
                }
            } else {
                StandInServer.respond(exchange, 200, json(account, id));
            }
        } else {
            StandInServer.respond(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
        }
    }

    /** Resumable upload: POST starts a session with the metadata, PUTs bring the content in ranges. */
    private void upload(HttpExchange exchange, File account, Map<String, String> query) throws IOException {
        if (exchange.getRequestMethod().equals("POST")) {
            String id = UUID.randomUUID().toString().replace("-", "");
            String session = UUID.randomUUID().toString();
            writeMeta(account, id, body(exchange));
            new File(account, id + ".part").delete();
            sessions.put(session, new String[]{account.getName(), id});
            exchange.getResponseHeaders().set("Location", BASE + "/upload/drive/v2/files?uploadType=resumable&upload_id=" + session);
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        String[] session = sessions.get(query.getOrDefault("upload_id", ""));
        if (session == null || !session[0].equals(account.getName())) {
            StandInServer.respond(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"No such upload\"}}");
            return;
        }
        File part = new File(account, session[1] + ".part");
        try (OutputStream out = new FileOutputStream(part, true)) {
            out.write(body(exchange));
        }
        Matcher range = Pattern.compile("/(\\d+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
        if (range.find() && part.length() < Long.parseLong(range.group(1))) {
            // With no bytes stored yet this gives bytes=0--1, whereas Drive leaves the Range
            // header out in that case.
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (part.length() - 1));
            exchange.sendResponseHeaders(308, -1);
            return;
        }
        sessions.remove(query.get("upload_id"));
        part.renameTo(new File(account, session[1]));
        System.out.println("drive: " + account.getName() + " stored " + session[1]);
        StandInServer.respond(exchange, 200, json(account, session[1]));
    }

    /** The files with that parent (or all), newest first, as files or as child references. */
    private void list(HttpExchange exchange, File account, String parent, Map<String, String> query, boolean children) throws IOException {
        List<Properties> items = new ArrayList<>();
        File[] metas = account.listFiles((dir, name) -> name.endsWith(".properties"));
        for (File meta : metas == null ? new File[0] : metas) {
            Properties p = readMeta(meta);
            if (parent == null || parent.equals(p.getProperty("parent"))) items.add(p);
        }
        // The order is always newest created first, whatever orderBy the request names, whereas
        // Drive follows orderBy.
        items.sort(Comparator.comparing((Properties p) -> Long.parseLong(p.getProperty("created"))).reversed());
        // The page token is a plain offset, so a token that is not a number throws here, whereas
        // Drive answers an invalid token with an error response.
        int start = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int max = Integer.parseInt(query.getOrDefault("maxResults", "100"));
        StringBuilder json = new StringBuilder("{\"items\":[");
        for (int i = start; i < items.size() && i < start + max; i++) {
            if (i > start) json.append(',');
            String id = items.get(i).getProperty("id");
            json.append(children ? "{\"kind\":\"drive#childReference\",\"id\":" + StandInServer.quote(id) + "}" : json(account, id));
        }
        json.append(']');
        if (start + max < items.size()) json.append(",\"nextPageToken\":\"").append(start + max).append('"');
        StandInServer.respond(exchange, 200, json.append('}').toString());
    }

    /** Deletes the file and, for a folder, everything in it. */
    private void delete(File account, String id) throws IOException {
        File[] metas = account.listFiles((dir, name) -> name.endsWith(".properties"));
        for (File meta : metas == null ? new File[0] : metas) {
            if (id.equals(readMeta(meta).getProperty("parent"))) delete(account, meta.getName().replace(".properties", ""));
        }
        new File(account, id).delete();
        new File(account, id + ".properties").delete();
    }

    /** Keeps the fields of the request's File JSON that the app sets. */
    private static void writeMeta(File account, String id, byte[] body) throws IOException {
        String json = new String(body, StandardCharsets.UTF_8);
        Properties p = new Properties();
        p.setProperty("id", id);
        p.setProperty("title", field(json, "title", "untitled"));
        p.setProperty("mimeType", field(json, "mimeType", "application/octet-stream"));
        p.setProperty("description", field(json, "description", ""));
        Matcher parent = Pattern.compile("\"parents\"\\s*:\\s*\\[\\s*\\{[^}]*\"id\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        p.setProperty("parent", parent.find() ? parent.group(1) : "root");
        p.setProperty("created", Long.toString(System.currentTimeMillis() * 1000 + SEQUENCE.incrementAndGet() % 1000));
        p.setProperty("date", Long.toString(System.currentTimeMillis()));
        try (OutputStream out = new FileOutputStream(new File(account, id + ".properties"))) {
            p.store(out, null);
        }
    }

    private static Properties readMeta(File meta) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(meta)) {
            p.load(in);
        }
        return p;
    }

    /** The Drive v2 File resource. */
    private static String json(File account, String id) throws IOException {
        Properties p = readMeta(new File(account, id + ".properties"));
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = StandInServer.quote(rfc3339.format(new Date(Long.parseLong(p.getProperty("date")))));
        return "{\"kind\":\"drive#file\",\"id\":" + StandInServer.quote(id)
                + ",\"title\":" + StandInServer.quote(p.getProperty("title"))
                + ",\"mimeType\":" + StandInServer.quote(p.getProperty("mimeType"))
                + ",\"description\":" + StandInServer.quote(p.getProperty("description"))
                + ",\"parents\":[{\"kind\":\"drive#parentReference\",\"id\":" + StandInServer.quote(p.getProperty("parent")) + "}]"
                + ",\"labels\":{\"trashed\":false},\"createdDate\":" + date + ",\"modifiedDate\":" + date
                + ",\"fileSize\":\"" + new File(account, id).length() + "\""
                + ",\"downloadUrl\":\"" + BASE + "/drive/v2/files/" + id + "?alt=media\""
                + ",\"alternateLink\":\"https://drive.google.com/file/d/" + id + "/view\"}";
    }

    /** A string field of compact JSON (the client's requests), unescaped. */
    static String field(String json, String name, String otherwise) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return otherwise;
        return m.group(1).replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\");
    }

    /** The request body, unzipped when the client sent it gzip-encoded. */
    static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return in.readAllBytes();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }
}
