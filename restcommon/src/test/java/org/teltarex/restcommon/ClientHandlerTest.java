package org.teltarex.restcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.Test;
import org.teltarex.framework.common.exceptions.AlreadyExistsException;
import org.teltarex.framework.common.exceptions.ConnectorException;
import org.teltarex.framework.common.exceptions.InvalidCredentialException;
import org.teltarex.restcommon.utils.RESTCommonConstants.HTTPOperationType;

public class ClientHandlerTest {

    @Test
    public void everyOperationReachesTheUrlAndReturnsTheBody() throws Exception {
        try (RecordingServer server = new RecordingServer().answer(200, "{\"id\":\"7\"}");
                CloseableHttpClient client = HttpClients.createDefault()) {
            for (HTTPOperationType op : HTTPOperationType.values()) {
                String body = ClientHandler.executeRequest(client, server.url("/users?x=1"), op, "{\"name\":\"é\"}", null);

                assertEquals("{\"id\":\"7\"}", body);
                RecordingServer.Request request = server.requests.get(server.requests.size() - 1);
                assertEquals(op.getValue(), request.method);
                assertEquals("/users?x=1", request.uri);
                boolean sendsPayload = op == HTTPOperationType.POST || op == HTTPOperationType.PUT || op == HTTPOperationType.PATCH;
                assertEquals(sendsPayload ? "{\"name\":\"é\"}" : "", request.body);
                assertEquals(sendsPayload ? "application/json; charset=UTF-8" : null, request.headers.getFirst("Content-Type"));
            }
        }
    }

    @Test
    public void aResponseWithoutBodyGivesNull() throws Exception {
        try (RecordingServer server = new RecordingServer().answer(204, "");
                CloseableHttpClient client = HttpClients.createDefault()) {
            assertNull(ClientHandler.executeRequest(client, server.url("/users/7"), HTTPOperationType.DELETE, null, null));
        }
    }

    @Test
    public void errorStatusesRaiseTheirExceptionsWithTheBody() throws Exception {
        try (RecordingServer server = new RecordingServer();
                CloseableHttpClient client = HttpClients.createDefault()) {
            server.answer(401, "{\"error\":\"bad token\"}").answer(409, "{\"error\":\"exists\"}")
                    .answer(404, "{\"error\":\"no such user\"}").answer(418, "teapot");

            ConnectorException unauthorized = call(client, server);
            assertEquals(InvalidCredentialException.class, unauthorized.getClass());
            assertTrue(unauthorized.getMessage(), unauthorized.getMessage().endsWith("{\"error\":\"bad token\"}"));
            assertEquals(AlreadyExistsException.class, call(client, server).getClass());
            ConnectorException notFound = call(client, server);
            assertEquals(ConnectorException.class, notFound.getClass());
            assertTrue(notFound.getMessage(), notFound.getMessage().contains("404") && notFound.getMessage().endsWith("{\"error\":\"no such user\"}"));
            ConnectorException unlisted = call(client, server);
            assertEquals(ConnectorException.class, unlisted.getClass());
            assertTrue(unlisted.getMessage(), unlisted.getMessage().startsWith("Description not available") && unlisted.getMessage().endsWith("418"));
        }
    }

    @Test
    public void anUnreachableServerRaisesConnectorException() throws Exception {
        int port;
        try (RecordingServer server = new RecordingServer()) {
            port = server.port();
        }
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            ClientHandler.executeRequest(client, "http://127.0.0.1:" + port + "/", HTTPOperationType.GET, null, null);
            fail("expected ConnectorException");
        } catch (ConnectorException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("127.0.0.1:" + port));
        }
    }

    private static ConnectorException call(CloseableHttpClient client, RecordingServer server) {
        try {
            ClientHandler.executeRequest(client, server.url("/users"), HTTPOperationType.POST, "{}", null);
        } catch (ConnectorException e) {
            return e;
        }
        throw new AssertionError("expected ConnectorException");
    }
}
