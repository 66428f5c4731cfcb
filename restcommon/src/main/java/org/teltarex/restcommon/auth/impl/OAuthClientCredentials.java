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
 * Provides the implementation of the OAuth (Client Credentials) authentication plugin.
 * @see OAuthAuthorizationCode OAuthAuthorizationCode - Authentication plugin to implement OAuth Authorization Code authentication.
 */
public class OAuthClientCredentials implements AuthenticationPlugin {

    /**
     * Logger.
     */
    private static final Log log = Log.getLog(OAuthClientCredentials.class);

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
     * The OAuth client id.
     */
    private String client_id;

    /**
     * The OAuth client secret.
     */
    private String client_secret;

    /**
     * The authentication server URL.
     */
    private String authenticationServerUrl;

    /**
     * The OAuth scope.
     */
    private String scope;
    
    /**
     * The Custom Authentication Headers.
     */
    private Map<String,String> customAuthHeaders;

    /**
     * Provides Bearer authentication header for OAuth (Client Credentials) REST service calls.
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
        if (authParams.containsKey("clientId")) {
            // Each field is overwritten only when its key is present, so a value set by an earlier
            // call on the same instance is kept when a later call leaves the key out.
            this.client_id = String.valueOf(authParams.get("clientId"));
        }
        if (authParams.containsKey("clientSecret")) {
            this.client_secret = String.valueOf(authParams.get("clientSecret"));
        }
        if (authParams.containsKey("authenticationServerUrl")) {
            this.authenticationServerUrl = String.valueOf(authParams.get("authenticationServerUrl"));
        }
        if (authParams.containsKey("proxyHost")) {
            this.proxyHost = String.valueOf(authParams.get("proxyHost"));
        }
        if (authParams.containsKey("proxyPort")) {
            this.proxyPort = String.valueOf(authParams.get("proxyPort"));
        }
        if (authParams.containsKey("proxyUser")) {
            this.proxyUser = String.valueOf(authParams.get("proxyUser"));
        }
        if (authParams.containsKey("proxyPassword")) {
            this.proxyPassword = String.valueOf(authParams.get("proxyPassword"));
        }
        if(authParams.containsKey("scope")){
            this.scope = String.valueOf(authParams.get("scope"));
        }
        // Like the other fields, this map persists across calls on the same instance until a later
        // call supplies a new one.
        if(authParams.containsKey("customAuthHeaders")){       
            this.customAuthHeaders = (Map<String, String>)authParams.get("customAuthHeaders");
        }
        

        // Declare new map for authentication headers.
        final Map<String, String> authHeaders = new HashMap<>();

        List<BasicNameValuePair> parametersBody = null;  
        HttpClientBuilder clientBuilder = null;
        HttpEntity entity = null;
 
        String jsonResp = null;
        
        /*
         * Setup the parameter map with grant type, client id, client secret
         * and scope.
         */
        parametersBody = this.getAccessTokenRequest();
        // A new builder is made on every call, so the proxy and custom headers set below apply
        // only to this token request.
        clientBuilder = HttpClients.custom();  
        
        // Set the proxies, if specified.
        RESTCommonUtils.setProxy(clientBuilder, this.proxyHost, this.proxyPort,
                this.proxyUser, this.proxyPassword);        
        
        // Set the Custom Auth headers, if specified
        if (customAuthHeaders != null){          
          // Runs only when a map was given on this call or an earlier one.
          RESTCommonUtils.setCustomAuthHeaders(customAuthHeaders, clientBuilder);
        }
      
        // Encode the parameters' names and values.
        try {
            // Builds a UTF-8 form body, for example
            // grant_type=client_credentials&client_id=abc&scope=read.
            entity = new UrlEncodedFormEntity(parametersBody, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The parameters hold the client secret, so they are not logged.
            log.error("Failed while Encoding request parameters. "
                    + e.getMessage());
            // The JVM always supports UTF-8, so this branch is reached only in theory and exists
            // to handle the checked exception.
            throw new ConnectorException(
                    MessageLocalizer.getMessage("ex.unsupportedEncoding",
                            "Failed while Encoding request parameters", "request parameters"), e);
        }

        /*
         * Retrieve the access token (response) from the authentication server
         * and get the access token and its expiry time if it's returned.
         */
        jsonResp = ClientHandler.executeRequest(clientBuilder.build(),     
                this.authenticationServerUrl,
                RESTCommonConstants.HTTPOperationType.POST, null, entity);

        // The token response must be a JSON object; access_token is cast to String.
        JSONParser parser = new JSONParser();
        Map<String, Object> jsonResponseMap = parser.convertJsonToMap(jsonResp);
        String accessToken = (String) jsonResponseMap.get("access_token");

        /*
         * Construct the header value of access token precedeed with the Bearer
         * type.
         */
        authHeaders.put("Authorization", "Bearer "
                + accessToken);

        // The value is passed on as text, for example a numeric 3600 becomes "3600"; it is not
        // turned into an absolute expiry time here.
        if (jsonResponseMap.containsKey("expires_in")) {
            authHeaders.put("accessTokenValidity",
                    String.valueOf(jsonResponseMap.get("expires_in")));
        }

        log.info("Access Token Validity: {0}. ",
                authHeaders.get("accessTokenValidity"));

        return authHeaders;
    }

    /**
     * Sets up the OAuth parameter values for client_credentials.
     * @return list containing oAuth request parameters
     */
    private List<BasicNameValuePair> getAccessTokenRequest() {
        // grant_type is always sent first; client_id, client_secret and scope are added only when
        // not null, so an empty string is still sent.
        List<BasicNameValuePair> parametersBody = new ArrayList<>();

        // Add client credential parameters.
        parametersBody.add(new BasicNameValuePair(
                "grant_type",
                "client_credentials"));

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
