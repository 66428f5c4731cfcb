package org.teltarex.restcommon.auth.impl;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.teltarex.common.logging.Log;
import org.teltarex.framework.common.exceptions.ConnectorException;
import org.teltarex.restcommon.ClientHandler;
import org.teltarex.restcommon.auth.spi.AuthenticationPlugin;
import org.teltarex.restcommon.parser.impl.JSONParser;
import org.teltarex.restcommon.utils.MessageLocalizer;
import org.teltarex.restcommon.utils.RESTCommonConstants;
import org.teltarex.restcommon.utils.RESTCommonUtils;

/**
 * Provides the implementation of the OAuth (Password) authentication plugin.<br>
 */
public class OAuthPassword implements AuthenticationPlugin {

    /**
     * Logger.
     */
    private static final Log log = Log.getLog(OAuthPassword.class);

    /**
     * The username of a user to be used for getting the OAuth access token.
     */
    private String username;

    /**
     * The password of a user to be used for getting the OAuth access token.
     */
    private String password;

    /**
     * The OAuth scope.
     */
    private String scope;

    /**
     * The OAuth client id.
     */
    private String client_id;

    /**
     * The OAuth client secret.
     */
    private String client_secret;

    /**
     * The authentication server url.
     */
    private String authenticationServerUrl;

    /**
     * The proxy host.
     */
    private String proxyHost;

    /**
     * The proxy port.
     */
    private String proxyPort;

    /**
     * The proxy user.
     */
    private String proxyUser;

    /**
     * The proxy password.
     */
    private String proxyPassword;

    /**
     * The custom authentication headers for the REST request  
     */
    private Map<String, String> customAuthHeaders;

    /**
     * Provides Bearer authentication header for OAuth (Password) REST service
     * calls.
     * 
     * @param authParams
     * @return key-value containing OAUth authentication header
     * @see AuthenticationPlugin#getAuthHeaders(Map)
     */
    @Override
    public Map<String, String> getAuthHeaders(Map<String, Object> authParams) {

        /*
         * Set parameter values needed to request access token from the
         * specified authentication server.
         */
        if (authParams.containsKey("username")) {
            // Fields are only overwritten when their key is present, so a value set by an earlier
            // call on the same instance is kept when a later call leaves the key out.
            this.username = String.valueOf(authParams
                    .get("username"));
        }
        if (authParams.containsKey("password")) {
            this.password = String.valueOf(authParams
                    .get("password"));
        }
        if (authParams.containsKey("scope")) {
            this.scope = String.valueOf(authParams
                    .get("scope"));
        }
        if (authParams
                .containsKey("clientId")) {
            this.client_id = String
                    .valueOf(authParams
                            .get("clientId"));
        }
        if (authParams
                .containsKey("clientSecret")) {
            this.client_secret = String
                    .valueOf(authParams
                            .get("clientSecret"));
        }
        if (authParams.containsKey("authenticationServerUrl")) {
            this.authenticationServerUrl = String.valueOf(authParams
                    .get("authenticationServerUrl"));
        }
        if (authParams.containsKey("proxyHost")) {
            this.proxyHost = String.valueOf(authParams
                    .get("proxyHost"));
        }
        if (authParams.containsKey("proxyPort")) {
            this.proxyPort = String.valueOf(authParams
                    .get("proxyPort"));
        }
        if (authParams.containsKey("proxyUser")) {
            this.proxyUser = String.valueOf(authParams
                    .get("proxyUser"));
        }
        if (authParams.containsKey("proxyPassword")) {
            this.proxyPassword = String.valueOf(authParams
                    .get("proxyPassword"));
        }
        if (authParams.containsKey("customAuthHeaders")) {
          // This map also persists across calls on the same instance until a later call supplies a
          // new one.
          this.customAuthHeaders = (Map<String, String>) authParams.get("customAuthHeaders");
        }

        // Declare new map for authentication headers.
        final Map<String, String> authHeaders = new HashMap<>();

        List<BasicNameValuePair> parametersBody = null;
        // A new builder is made on every call, so the proxy and custom headers apply only to this
        // token request.
        HttpClientBuilder clientBuilder = HttpClients.custom();
        
        HttpEntity entity = null;

        String jsonResp = null;

        /*
         * Setup the parameter map with client id, client secret, username,
         * password and scope.
         */
        parametersBody = this.getAccessTokenRequest();

        // Set the proxies, if specified.
        RESTCommonUtils.setProxy(clientBuilder, this.proxyHost, this.proxyPort,
                this.proxyUser, this.proxyPassword);
        
        // Set the Custom Auth headers, if specified
        if (customAuthHeaders != null) {
          RESTCommonUtils.setCustomAuthHeaders(customAuthHeaders, clientBuilder);
        }

        // Encode the parameters' names and values.
        try {
            // Builds a UTF-8 form body with each value percent-encoded; for example password p@ss
            // is sent as password=p%40ss.
            entity = new UrlEncodedFormEntity(parametersBody, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The parameters hold the password and client secret, so they are not logged.
            log.error("Failed while Encoding request parameters. "
                    + e.getMessage());
            // The JVM always supports UTF-8, so this branch exists only to handle the checked
            // exception.
            throw new ConnectorException(
                    MessageLocalizer.getMessage("ex.unsupportedEncoding",
                            "Failed while Encoding request parameters", "request parameters"),
                    e);
        }

        /*
         * Retrieve the access token (response) from the authentication server
         * and get the access token and its expiry time if it's returned.
         */
        jsonResp = ClientHandler.executeRequest(clientBuilder.build(), this.authenticationServerUrl,
                RESTCommonConstants.HTTPOperationType.POST, null, entity);
        JSONParser parser = new JSONParser();
        Map<String, Object> jsonResponseMap = parser.convertJsonToMap(jsonResp);
        // The token response must be a JSON object; access_token is cast to String.
        String accessToken = (String) jsonResponseMap
                .get("access_token");

        /*
         * Construct the header value of access token precedeed with the Bearer
         * type.
         */
        authHeaders.put("Authorization", "Bearer "
                + accessToken);

        // expires_in is passed on as text, for example a numeric 3600 becomes "3600", and is left
        // out when the server does not return it.
        if (jsonResponseMap.containsKey("expires_in")) {
            authHeaders.put("accessTokenValidity", String
                    .valueOf(jsonResponseMap.get("expires_in")));
        }

        log.info("Access Token Validity: {0}. ",
                authHeaders.get("accessTokenValidity"));

        return authHeaders;
    }

    /**
     * Sets up the OAuth parameter values for resource owner password
     * credentials.
     */
    private List<BasicNameValuePair> getAccessTokenRequest() {
        // grant_type, username and password are always sent; client_id, client_secret and scope
        // are added only when not null, so an empty string is still sent.
        List<BasicNameValuePair> parametersBody = new ArrayList<BasicNameValuePair>();

        // Add password credential parameters.
        parametersBody
                .add(new BasicNameValuePair("grant_type",
                        "password"));
        parametersBody.add(new BasicNameValuePair(
                "username", this.username));
        parametersBody.add(new BasicNameValuePair(
                "password", this.password));

        if (this.client_id != null) {
            parametersBody.add(new BasicNameValuePair(
                    "client_id", this.client_id));
        }

        if (this.client_secret != null) {
            parametersBody.add(new BasicNameValuePair(
                    "client_secret",
                    this.client_secret));
        }

        if (this.scope != null) {
            parametersBody.add(new BasicNameValuePair(
                    "scope", this.scope));
        }

        return parametersBody;
    }

}
