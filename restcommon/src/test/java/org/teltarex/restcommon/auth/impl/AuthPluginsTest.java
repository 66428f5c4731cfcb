package org.teltarex.restcommon.auth.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.teltarex.framework.common.exceptions.ConnectorException;
import org.teltarex.framework.common.exceptions.InvalidCredentialException;
import org.teltarex.restcommon.RecordingServer;
import org.teltarex.restcommon.RecordingServer.Request;
import org.teltarex.restcommon.auth.spi.AuthenticationPlugin;
import org.teltarex.restcommon.parser.impl.JSONParser;

public class AuthPluginsTest {

    private static final String TOKEN = "{\"access_token\":\"tok-1\",\"token_type\":\"Bearer\",\"expires_in\":3600}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    private static void assertBearer(Map<String, String> headers) {
        assertEquals("Bearer tok-1", headers.get("Authorization"));
        assertEquals("3600", headers.get("accessTokenValidity"));
    }

    @Test
    public void httpBasicEncodesUserAndPassword() {
        assertEquals(Collections.singletonMap("Authorization", "Basic YTpi"),
                new HttpBasicAuth().getAuthHeaders(params("username", "a", "password", "b")));
    }

    @Test
    public void authorizationCodeUsesTheSuppliedTokenAndRefusesABlankOne() {
        Map<String, String> custom = new HashMap<>();
        custom.put("access_token", "tok-1");
        custom.put("expires_in", "3600");
        assertBearer(new OAuthAuthorizationCode().getAuthHeaders(params("customAuthHeaders", custom)));

        custom.put("access_token", " ");
        try {
            new OAuthAuthorizationCode().getAuthHeaders(params("customAuthHeaders", custom));
            fail("expected ConnectorException");
        } catch (ConnectorException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("access_token"));
        }
    }

    @Test
    public void clientCredentialsPostsTheGrantWithCustomHeaders() throws Exception {
        try (RecordingServer server = new RecordingServer().answer(200, TOKEN)) {
            Map<String, String> headers = new OAuthClientCredentials().getAuthHeaders(params("clientId", "cid",
                    "clientSecret", "cs&=", "scope", "read write", "authenticationServerUrl", server.url("/token"),
                    "customAuthHeaders", Collections.singletonMap("X-Tenant", "t1")));

            assertBearer(headers);
            Request request = server.requests.get(0);
            assertEquals("POST", request.method);
            assertEquals("/token", request.uri);
            assertEquals("t1", request.headers.getFirst("X-Tenant"));
            assertEquals(params("grant_type", "client_credentials", "client_id", "cid", "client_secret", "cs&=", "scope", "read write"),
                    new HashMap<String, Object>(request.form()));
        }
    }

    @Test(expected = InvalidCredentialException.class)
    public void clientCredentialsRefusedByTheServerRaiseInvalidCredentialException() throws Exception {
        try (RecordingServer server = new RecordingServer().answer(401, "{\"error\":\"invalid_client\"}")) {
            new OAuthClientCredentials().getAuthHeaders(params("clientId", "cid", "authenticationServerUrl", server.url("/token")));
        }
    }

    @Test
    public void clientCredentialsGoThroughTheProxy() throws Exception {
        try (RecordingServer server = new RecordingServer().answer(500, "not here");
                RecordingServer proxy = new RecordingServer().answer(200, TOKEN)) {
            assertBearer(new OAuthClientCredentials().getAuthHeaders(params("clientId", "cid", "clientSecret", "cs",
                    "authenticationServerUrl", server.url("/token"), "proxyHost", "127.0.0.1", "proxyPort", String.valueOf(proxy.port()))));

            assertEquals(0, server.requests.size());
            assertEquals(server.url("/token"), proxy.requests.get(0).uri);
            assertEquals("client_credentials", proxy.requests.get(0).form().get("grant_type"));
        }
    }

    @Test
    public void passwordPostsThePasswordGrant() throws Exception {
        try (RecordingServer server = new RecordingServer().answer(200, TOKEN)) {
            assertBearer(new OAuthPassword().getAuthHeaders(params("username", "alice", "password", "p@ss",
                    "clientId", "cid", "authenticationServerUrl", server.url("/token"))));

            assertEquals(params("grant_type", "password", "username", "alice", "password", "p@ss", "client_id", "cid"),
                    new HashMap<String, Object>(server.requests.get(0).form()));
        }
    }

    @Test
    public void jwtPostsASignedAssertionToTheAudience() throws Exception {
        File keyStoreFile = new File(folder.getRoot(), "jwt.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "privatekey", "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", "changeit", "-dname", "CN=test", "-validity", "1")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());

        try (RecordingServer server = new RecordingServer().answer(200, TOKEN)) {
            AuthenticationPlugin plugin = new OAuthJWT();
            assertBearer(plugin.getAuthHeaders(params("iss", "client", "sub", "alice", "aud", server.url("/token"),
                    "tokenLifespan", "300", "signatureAlgorithm", "RS256", "privateKeyLocation", keyStoreFile.getPath(),
                    "privateKeySecret", "changeit", "privateKeyFormat", "PKCS12")));
            // The key store is closed once read: on Linux, /proc/self/fd links to each open file.
            File[] openFiles = new File("/proc/self/fd").listFiles();
            for (File openFile : openFiles == null ? new File[0] : openFiles) {
                assertNotEquals(keyStoreFile.getCanonicalPath(), openFile.getCanonicalPath());
            }

            Map<String, String> form = server.requests.get(0).form();
            assertEquals("urn:ietf:params:oauth:grant-type:jwt-bearer", form.get("grant_type"));
            String[] parts = form.get("assertion").split("\\.");
            assertEquals(3, parts.length);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keyStoreFile)) {
                keyStore.load(in, "changeit".toCharArray());
            }
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(keyStore.getCertificate("privatekey"));
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
            assertTrue(signature.verify(Base64.getUrlDecoder().decode(parts[2])));
            assertEquals("{\"alg\":\"RS256\",\"typ\":\"JWT\"}", decode(parts[0]));
            Map<String, Object> claims = new JSONParser().convertJsonToMap(decode(parts[1]));
            assertEquals("client", claims.get("iss"));
            assertEquals(server.url("/token"), claims.get("aud"));
            assertEquals("alice", claims.get("sub"));
            long iat = ((Number) claims.get("iat")).longValue();
            assertTrue(Math.abs(System.currentTimeMillis() / 1000 - iat) < 60);
            assertEquals(iat + 300, ((Number) claims.get("exp")).longValue());
        }
    }

    private static String decode(String part) {
        return new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8);
    }

    @Test
    public void samlExchangesTheFetchedAssertionForAToken() throws Exception {
        File keyFile = folder.newFile("saml.pem");
        Files.write(keyFile.toPath(), "-----BEGIN PRIVATE KEY-----\nMIIBkey\nbody==\n-----END PRIVATE KEY-----\n"
                .getBytes(StandardCharsets.US_ASCII));

        try (RecordingServer server = new RecordingServer().answer(200, "c2FtbC1hc3NlcnRpb24=").answer(200, TOKEN)) {
            assertBearer(new OAuthSAML().getAuthHeaders(params("clientId", "cid", "username", "alice", "companyId", "acme",
                    "clientUrl", "https://client.example/token", "privateKeyLocation", keyFile.getPath(),
                    "authorizationUrl", server.url("/assertion"), "authenticationServerUrl", server.url("/token"))));

            assertEquals("/assertion", server.requests.get(0).uri);
            assertEquals(params("client_id", "cid", "private_key", "MIIBkeybody==", "user_id", "alice",
                    "token_url", "https://client.example/token"), new HashMap<String, Object>(server.requests.get(0).form()));
            assertEquals("/token", server.requests.get(1).uri);
            assertEquals(params("grant_type", "urn:ietf:params:oauth:grant-type:saml2-bearer", "client_id", "cid",
                    "company_id", "acme", "assertion", "c2FtbC1hc3NlcnRpb24="), new HashMap<String, Object>(server.requests.get(1).form()));
        }
    }
}
