// Stand-in for the OAuth authorization server that the library's plugins sign in to: a plain
// sign-in service on 127.0.0.1 that lets the plugins run, not a real one. It checks only that the
// parameters each grant needs are present, and hands out random tokens that nothing verifies.
package org.teltarex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * POST /token answers a form-encoded token request of the client_credentials, password, JWT bearer
 * or SAML bearer grant; POST /assertion answers the SAML plugin's first step with a text assertion.
 * Usage: OAuthTokenServer [port], 8089 by default.
 */
public final class OAuthTokenServer {

    private static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    private static final String SAML_BEARER = "urn:ietf:params:oauth:grant-type:saml2-bearer";
    private static final SecureRandom RANDOM = new SecureRandom();

    private OAuthTokenServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/token", OAuthTokenServer::token);
        server.createContext("/assertion", OAuthTokenServer::assertion);
        server.start();
        System.out.println("OAuth token server stand-in listening on http://127.0.0.1:" + port);
    }

    private static void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String grantType = form.get("grant_type");
        System.out.println("/token grant_type=" + grantType + " client_id=" + form.get("client_id")
                + " username=" + form.get("username"));
        String error;
        if ("client_credentials".equals(grantType)) {
            error = has(form, "client_id", "client_secret") ? null : "invalid_client";
        } else if ("password".equals(grantType)) {
            error = has(form, "username", "password") ? null : "invalid_request";
        } else if (JWT_BEARER.equals(grantType)) {
            // A JWT bearer assertion passes here on its shape alone: three non-empty dot-separated
            // parts, so a.b.c is accepted. No signature, issuer, audience or expiry is checked.
            // Under RFC 7523, a real authorization server must validate those claims and the
            // signature before it issues a token.
            error = has(form, "assertion") && form.get("assertion").matches("[^.]+\\.[^.]+\\.[^.]+") ? null : "invalid_request";
        } else if (SAML_BEARER.equals(grantType)) {
            error = !has(form, "client_id") ? "invalid_client" : has(form, "assertion") ? null : "invalid_request";
        } else {
            error = "unsupported_grant_type";
        }
        if (error == null) {
            String accessToken = new BigInteger(160, RANDOM).toString(32);
            send(exchange, 200, "application/json",
                    "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
        } else {
            send(exchange, "invalid_client".equals(error) ? 401 : 400, "application/json", "{\"error\":\"" + error + "\"}");
        }
    }

    private static void assertion(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        System.out.println("/assertion client_id=" + form.get("client_id") + " user_id=" + form.get("user_id"));
        if (has(form, "client_id", "user_id")) {
            String text = "assertion for user " + form.get("user_id") + " of client " + form.get("client_id");
            send(exchange, 200, "text/plain", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
        } else {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_request\"}");
        }
    }

    private static boolean has(Map<String, String> form, String... names) {
        for (String name : names) {
            String value = form.get(name);
            if (value == null || value.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            if (!pair.isEmpty()) {
                String[] parts = pair.split("=", 2);
                form.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
