/*
 * Stand-in for two Google send endpoints that only take messages: Gmail's users.messages.send
 * (https://gmail.googleapis.com/gmail/v1/users/{userId}/messages/send, as the served
 * google-api-services-gmail client calls it) and FCM's HTTP v1 send
 * (https://fcm.googleapis.com/v1/projects/{id}/messages:send). Each checks the bearer token and its
 * scope at GoogleOAuth and stores what it gets under target/services/ (gmail/*.eml: the decoded MIME
 * message; fcm/*.json: the request body), where a run reads it and, for FCM, delivers it to the phone.
 */
package com.mivelor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class Outbox implements HttpHandler {

    public static final Path DIR = Path.of("target", "services");
    private static final AtomicLong count = new AtomicLong();

    private final GoogleOAuth google;
    private final boolean gmail;

    /** gmail: Gmail's send, else FCM's. */
    public Outbox(GoogleOAuth google, boolean gmail) {
        this.google = google;
        this.gmail = gmail;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher send = Pattern.compile(gmail ? "/gmail/v1/users/([^/]+)/messages/send" : "/v1/projects/[^/]+/messages:send").matcher(path);
        GoogleOAuth.Grant grant = google.grant(exchange);
        String scope = gmail ? "https://www.googleapis.com/auth/gmail.send" : "https://www.googleapis.com/auth/firebase.messaging";
        if (!send.matches() || !exchange.getRequestMethod().equals("POST")) {
            StandInServer.respond(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
        } else if (grant == null) {
            StandInServer.respond(exchange, 401, "{\"error\":{\"code\":401,\"status\":\"UNAUTHENTICATED\"}}");
        } else if (!(" " + grant.scope + " ").contains(" " + scope + " ")
                || gmail && !send.group(1).equals("me") && !send.group(1).equals(grant.email)) {
            StandInServer.respond(exchange, 403, "{\"error\":{\"code\":403,\"status\":\"PERMISSION_DENIED\"}}");
        } else {
            InputStream in = exchange.getRequestBody();
            // the Google API client gzips what it posts
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String id = System.currentTimeMillis() + "-" + count.incrementAndGet();
            if (gmail) {
                Matcher raw = Pattern.compile("\"raw\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
                if (!raw.find()) {
                    StandInServer.respond(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"'raw' RFC822 payload message string required\"}}");
                    return;
                }
                store("gmail", id + ".eml", Base64.getUrlDecoder().decode(raw.group(1)));
                StandInServer.respond(exchange, 200, "{\"id\":\"" + id + "\",\"threadId\":\"" + id + "\",\"labelIds\":[\"SENT\"]}");
            } else {
                store("fcm", id + ".json", body.getBytes(StandardCharsets.UTF_8));
                StandInServer.respond(exchange, 200, "{\"name\":\"" + path.substring(4, path.indexOf("/messages")) + "/messages/" + id + "\"}");
            }
            System.out.println((gmail ? "mail from " : "push from ") + grant.email + " stored as " + id);
        }
    }

    private static void store(String folder, String name, byte[] content) throws IOException {
        Path dir = Files.createDirectories(DIR.resolve(folder));
        Path tmp = dir.resolve(name + ".tmp");
        Files.write(tmp, content);
        Files.move(tmp, dir.resolve(name));
    }
}
