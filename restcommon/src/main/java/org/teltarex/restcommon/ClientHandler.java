package org.teltarex.restcommon;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.teltarex.common.logging.Log;
import org.teltarex.framework.common.exceptions.ConnectorException;
import org.teltarex.restcommon.utils.MessageLocalizer;
import org.teltarex.restcommon.utils.RESTCommonConstants;
import org.teltarex.restcommon.utils.RESTCommonUtils;

/**
 * Executes the REST calls of the connectors and of the OAuth plugins with the client it is given,
 * which it leaves open.
 */
public class ClientHandler {

    private static final Log log = Log.getLog(ClientHandler.class);

    private ClientHandler() {
    }

    /**
     * Sends the request and returns the response body, or null when the response has none; the
     * status is checked by {@link RESTCommonUtils#checkStatus}. POST, PUT and PATCH send the entity,
     * or, when it is null, the payload as JSON.
     *
     * @throws ConnectorException if the request fails or the status is an error
     */
    public static String executeRequest(CloseableHttpClient client, String url,
            RESTCommonConstants.HTTPOperationType opType, String payload, HttpEntity entity) {
        RequestBuilder requestBuilder = RequestBuilder.create(opType.getValue()).setUri(url);
        if (opType == RESTCommonConstants.HTTPOperationType.POST || opType == RESTCommonConstants.HTTPOperationType.PUT
                || opType == RESTCommonConstants.HTTPOperationType.PATCH) {
            if (entity == null && payload != null) {
                entity = new StringEntity(payload, ContentType.APPLICATION_JSON);
            }
            requestBuilder.setEntity(entity);
        }
        log.info("Executing {0} request to {1}", opType.getValue(), url);
        try (CloseableHttpResponse response = client.execute(requestBuilder.build())) {
            HttpEntity responseEntity = response.getEntity();
            String body = responseEntity == null ? null
                    : EntityUtils.toString(responseEntity, RESTCommonConstants.DEFAULT_CHARSET);
            RESTCommonUtils.checkStatus(response, body);
            return body;
        } catch (IOException e) {
            log.error(e, "Failed while executing the request to {0}", url);
            throw new ConnectorException(MessageLocalizer.getMessage("ex.requestFailed",
                    "Failed while executing the request to " + url, url), e);
        }
    }
}
