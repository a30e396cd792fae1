/*
 * Stand-in for the outside HTTPS servers the app calls, in one process on loopback (started by
 * stubs/services.sh). A CONNECT proxy (the JVM's https.proxyHost/https.proxyPort) ends each tunnel at
 * an HTTPS server holding a certificate of the run's own test CA, which serves each request by its
 * host name and path: Google's OAuth token endpoint and user info (GoogleOAuth), and the licence
 * server, which always refuses, Google Drive (GoogleDrive) and Dropbox (Dropbox), which keep each
 * account's files in target/services/drive and dropbox. Later handlers (Gmail, FCM) are added with route().
 */
package com.mivelor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();

    /** Serves the requests to host whose path starts with prefix (the longest prefix wins). */
    public void route(String host, String prefix, HttpHandler handler) {
        routes.put(host + prefix, handler);
    }

    /** Usage: StandInServer proxyPort httpsPort keyStore.p12 password licenceHost */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        GoogleOAuth google = new GoogleOAuth();
        server.route("www.googleapis.com", "/oauth2/", google);
        java.io.File store = new java.io.File(args[2]).getParentFile();
        GoogleDrive drive = new GoogleDrive(google, new java.io.File(store, "drive"));
        server.route("www.googleapis.com", "/drive/v2/", drive);
        server.route("www.googleapis.com", "/upload/drive/v2/", drive);
        Dropbox dropbox = new Dropbox(new java.io.File(store, "dropbox"));
        server.route("api.dropboxapi.com", "/2/", dropbox);
        server.route("content.dropboxapi.com", "/2/", dropbox);
        server.route("gmail.googleapis.com", "/gmail/", new Outbox(google, true));
        server.route("fcm.googleapis.com", "/v1/", new Outbox(google, false));
        server.route(args[4], "/", exchange -> respond(exchange, 403, "{\"error\":\"no licence\"}"));
        server.serve(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3].toCharArray());
    }

    void serve(int proxyPort, int httpsPort, String keyStoreFile, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", this::dispatch);
        https.start();

        ServerSocket proxy = new ServerSocket(proxyPort, 50, loopback);
        System.out.println("proxy on " + proxyPort + ", https on " + httpsPort);
        while (true) {
            Socket client = proxy.accept();
            new Thread(() -> tunnel(client, httpsPort), "tunnel").start();
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            HttpHandler handler = null;
            int longest = -1;
            for (Map.Entry<String, HttpHandler> route : routes.entrySet()) {
                if ((host + path).startsWith(route.getKey()) && route.getKey().length() > longest) {
                    handler = route.getValue();
                    longest = route.getKey().length();
                }
            }
            System.out.println(exchange.getRequestMethod() + " https://" + host + exchange.getRequestURI());
            // A host or path with no route is answered here with a 404, where the real network
            // would pass the request on to that host's own server.
            if (handler == null) respond(exchange, 404, "{\"error\":\"not served here\"}");
            else handler.handle(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            respond(exchange, 500, "{\"error\":\"stand-in failed\"}");
        } finally {
            exchange.close();
        }
    }

    /** One CONNECT request: the tunnel ends at the HTTPS server, whatever host was asked for. */
    private static void tunnel(Socket client, int httpsPort) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            String head = readHead(in);
            // Anything but CONNECT gets a 405 and the socket closes, whereas a general forward
            // proxy would also relay plain HTTP requests sent with an absolute address.
            if (!head.startsWith("CONNECT ")) {
                c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), httpsPort)) {
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Thread back = new Thread(() -> pipe(server, c), "tunnel-back");
                back.start();
                pipe(c, server);
                back.join();
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            if (head.size() >= 4 && head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) break;
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }

    static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A JSON string literal. */
    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
