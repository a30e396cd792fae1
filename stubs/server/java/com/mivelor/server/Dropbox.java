/*
 * Stand-in for the Dropbox API v2 (api.dropboxapi.com and content.dropboxapi.com), the calls the
 * app makes: files list_folder and list_folder/continue, upload, download, delete, create_folder, and
 * sharing create_shared_link_with_settings. Each account's files are real files on disk under one
 * folder per account; paths are matched ignoring case, as Dropbox does. There are no Dropbox
 * accounts here: the token that Dropbox's auth page hands back names the account (tokenFor).
 */
package com.mivelor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class Dropbox implements HttpHandler {

    private static final int PAGE = 100;

    private final File root;

    public Dropbox(File root) {
        this.root = root;
    }

    /** The token Dropbox's auth page hands back when the user with this e-mail allows the app. */
    public static String tokenFor(String email) {
        return "sl." + Base64.getUrlEncoder().withoutPadding().encodeToString(email.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File account = account(exchange.getRequestHeaders().getFirst("Authorization"));
        if (account == null) {
            StandInServer.respond(exchange, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
            return;
        }
        String route = exchange.getRequestURI().getPath();
        String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        byte[] body = GoogleDrive.body(exchange);
        String json = arg != null ? arg : new String(body, StandardCharsets.UTF_8);
        File file = resolve(account, GoogleDrive.field(json, "path", ""));
        switch (route) {
            case "/2/files/list_folder":
                list(exchange, account, file, 0);
                return;
            case "/2/files/list_folder/continue": {
                // A cursor that does not decode to an offset, a newline and a path throws here
                // instead of getting an API error reply, as Dropbox gives for an invalid cursor.
                String[] cursor = new String(Base64.getUrlDecoder().decode(GoogleDrive.field(json, "cursor", "")), StandardCharsets.UTF_8).split("\n");
                list(exchange, account, resolve(account, cursor[1]), Integer.parseInt(cursor[0]));
                return;
            }
            // Upload always writes over the file, ignoring the mode and autorename fields of the
            // argument, whereas under Dropbox's default mode, add, an existing file with other
            // content is not replaced.
            case "/2/files/upload":
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
                System.out.println("dropbox: " + account.getName() + " stored " + path(account, file));
                StandInServer.respond(exchange, 200, metadata(account, file, false));
                return;
            case "/2/files/create_folder":
                if (file.exists()) {
                    error(exchange, "path/conflict/folder/", "{\".tag\":\"path\",\"path\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"folder\"}}}");
                } else {
                    file.mkdirs();
                    StandInServer.respond(exchange, 200, metadata(account, file, true));
                }
                return;
            default:
        }
        if (!file.exists() || file.equals(account)) {
            String tag = route.equals("/2/files/delete") ? "path_lookup" : "path";
            error(exchange, tag + "/not_found/", "{\".tag\":\"" + tag + "\",\"" + tag + "\":{\".tag\":\"not_found\"}}");
        } else if (route.equals("/2/files/download")) {
            exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(account, file, false));
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        } else if (route.equals("/2/files/delete")) {
            String deleted = metadata(account, file, true);
            remove(file);
            StandInServer.respond(exchange, 200, deleted);
        } else if (route.equals("/2/sharing/create_shared_link_with_settings")) {
            String meta = metadata(account, file, true);
            StandInServer.respond(exchange, 200, meta.substring(0, meta.length() - 1)
                    + ",\"url\":\"https://www.dropbox.com/s/" + Integer.toHexString(path(account, file).hashCode()) + "/"
                    + file.getName().replace(" ", "%20").replace("\"", "") + "?dl=0\",\"link_permissions\":{\"can_revoke\":true,\"visibility_policies\":[],\"can_set_expiry\":false,"
                    + "\"can_remove_expiry\":false,\"allow_download\":true,\"can_allow_download\":true,\"can_disallow_download\":false,"
                    + "\"allow_comments\":false,\"team_restricts_comments\":false}}");
        } else {
            StandInServer.respond(exchange, 404, "{\"error\":\"not served here\"}");
        }
    }

    private File account(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer sl.")) return null;
        try {
            String email = new String(Base64.getUrlDecoder().decode(authorization.substring(10).trim()), StandardCharsets.UTF_8);
            return email.matches("[^@\\s/]+@[^@\\s/]+") ? new File(root, email) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The file at a Dropbox path, each part matched ignoring case. */
    private static File resolve(File account, String path) {
        File file = account;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            File next = new File(file, part);
            String[] names = file.list();
            for (String name : names == null ? new String[0] : names) {
                if (name.equalsIgnoreCase(part)) next = new File(file, name);
            }
            file = next;
        }
        return file;
    }

    /** A page of the folder's entries in name order; the cursor names the next offset and the folder. */
    private void list(HttpExchange exchange, File account, File folder, int start) throws IOException {
        // The argument's recursive and limit fields are ignored: only the folder's own entries are
        // listed, a fixed hundred to a page, whereas Dropbox also lists the contents of subfolders
        // when recursive is true.
        if (!folder.isDirectory()) {
            error(exchange, "path/not_found/", "{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}");
            return;
        }
        File[] entries = folder.listFiles();
        Arrays.sort(entries, Comparator.comparing(File::getName));
        StringBuilder json = new StringBuilder("{\"entries\":[");
        for (int i = start; i < entries.length && i < start + PAGE; i++) {
            if (i > start) json.append(',');
            json.append(metadata(account, entries[i], true));
        }
        int next = Math.min(start + PAGE, entries.length);
        String cursor = Base64.getUrlEncoder().encodeToString((next + "\n" + path(account, folder)).getBytes(StandardCharsets.UTF_8));
        StandInServer.respond(exchange, 200, json.append("],\"cursor\":\"").append(cursor)
                .append("\",\"has_more\":").append(next < entries.length).append('}').toString());
    }

    /** FileMetadata or FolderMetadata, with its tag when tagged. */
    private static String metadata(File account, File file, boolean tagged) {
        String path = path(account, file);
        String common = "\"name\":" + StandInServer.quote(file.getName()) + ",\"id\":\"id:" + Integer.toHexString(path.toLowerCase().hashCode())
                + "\",\"path_lower\":" + StandInServer.quote(path.toLowerCase()) + ",\"path_display\":" + StandInServer.quote(path);
        if (file.isDirectory()) return "{" + (tagged ? "\".tag\":\"folder\"," : "") + common + "}";
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String modified = StandInServer.quote(iso.format(new Date(file.lastModified())));
        return "{" + (tagged ? "\".tag\":\"file\"," : "") + common + ",\"client_modified\":" + modified + ",\"server_modified\":" + modified
                + ",\"rev\":\"" + String.format("%015x", file.lastModified()) + "\",\"size\":" + file.length() + "}";
    }

    private static String path(File account, File file) {
        return file.getAbsolutePath().substring(account.getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    private static void remove(File file) {
        File[] inside = file.listFiles();
        for (File f : inside == null ? new File[0] : inside) remove(f);
        file.delete();
    }

    private static void error(HttpExchange exchange, String summary, String error) throws IOException {
        StandInServer.respond(exchange, 409, "{\"error_summary\":\"" + summary + "\",\"error\":" + error + "}");
    }
}
