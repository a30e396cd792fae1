/*
 * Stand-in for Google's OAuth 2.0 token endpoint (/oauth2/v4/token: authorization code and refresh
 * token grants) and user info (/oauth2/v3/userinfo). There is no Google account here: the
 * authorization code names the account and the scopes the user granted (the run's browser or
 * account picker makes it, see codeFor), and a code that names no e-mail address is refused as
 * Google refuses an invalid code. Tokens are issued here and checked on use.
 */
package com.mivelor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleOAuth implements HttpHandler {

    private static final long LIFETIME_SECONDS = 3599;

    /** What a token grants: the account's e-mail and the space-separated scopes. */
    public static final class Grant {
        public final String email;
        public final String scope;
        final long expiresAt;

        Grant(String email, String scope, long expiresAt) {
            this.email = email;
            this.scope = scope;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** The code Google's sign-in page hands back when the user with this e-mail grants the scope. */
    public static String codeFor(String email, String scope) {
        return "4/" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString((email + " " + scope).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/oauth2/v4/token") && exchange.getRequestMethod().equals("POST")) {
            token(exchange, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } else if (path.equals("/oauth2/v3/userinfo")) {
            Grant grant = grant(exchange);
            if (grant == null) {
                StandInServer.respond(exchange, 401, "{\"error\":\"invalid_request\",\"error_description\":\"Invalid Credentials\"}");
            } else {
                StandInServer.respond(exchange, 200, "{\"sub\":" + StandInServer.quote(Integer.toString(grant.email.hashCode() & 0x7fffffff))
                        + ",\"email\":" + StandInServer.quote(grant.email) + ",\"email_verified\":true}");
            }
        } else {
            StandInServer.respond(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    /** The live grant of the request's bearer token, or null. */
    public Grant grant(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        Grant grant = accessTokens.get(authorization.substring(7).trim());
        return grant == null || grant.expiresAt < System.currentTimeMillis() ? null : grant;
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        // The form's client_id, client_secret and redirect_uri are not checked here, whereas
        // Google refuses a token request whose client or redirect address does not match.
        String type = form.getOrDefault("grant_type", "");
        Grant grant;
        String refreshToken = null;
        if (type.equals("authorization_code")) {
            // The same code can be exchanged here again and again, each time for a new refresh
            // token, whereas Google accepts an authorization code only once.
            grant = fromCode(form.getOrDefault("code", ""));
            if (grant == null) {
                StandInServer.respond(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Malformed auth code.\"}");
                return;
            }
            refreshToken = "1//" + newToken();
            refreshTokens.put(refreshToken, grant);
        } else if (type.equals("refresh_token")) {
            grant = refreshTokens.get(form.getOrDefault("refresh_token", ""));
            if (grant == null) {
                StandInServer.respond(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Token has been expired or revoked.\"}");
                return;
            }
        } else {
            StandInServer.respond(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        String accessToken = "ya29." + newToken();
        accessTokens.put(accessToken, new Grant(grant.email, grant.scope, System.currentTimeMillis() + LIFETIME_SECONDS * 1000));
        System.out.println("token for " + grant.email + " (" + type + ")");
        StandInServer.respond(exchange, 200, "{\"access_token\":" + StandInServer.quote(accessToken)
                + ",\"expires_in\":" + LIFETIME_SECONDS + ",\"scope\":" + StandInServer.quote(grant.scope)
                + ",\"token_type\":\"Bearer\""
                + (refreshToken == null ? "" : ",\"refresh_token\":" + StandInServer.quote(refreshToken)) + "}");
    }

    private static Grant fromCode(String code) {
        try {
            String named = new String(Base64.getUrlDecoder().decode(code.substring(2)), StandardCharsets.UTF_8);
            int space = named.indexOf(' ');
            String email = space < 0 ? named : named.substring(0, space);
            if (!code.startsWith("4/") || !email.matches("[^@\\s]+@[^@\\s]+")) return null;
            return new Grant(email, space < 0 ? "" : named.substring(space + 1), 0);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
