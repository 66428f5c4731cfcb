package org.teltarex.restcommon.auth.impl;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.teltarex.common.StringUtil;
import org.teltarex.common.logging.Log;
import org.teltarex.framework.common.exceptions.ConnectorException;
import org.teltarex.restcommon.ClientHandler;
import org.teltarex.restcommon.auth.spi.AuthenticationPlugin;
import org.teltarex.restcommon.parser.impl.JSONParser;
import org.teltarex.restcommon.utils.MessageLocalizer;
import org.teltarex.restcommon.utils.RESTCommonConstants;
import org.teltarex.restcommon.utils.RESTCommonUtils;

/**
 * Implementation class of {@link AuthenticationPlugin} for Oauth2 : Client
 * Credentials Type authentication Specifications
 * 
 */
public class OAuthClientCredentials implements AuthenticationPlugin {

	/**
	 * Setup logging for the {@link OAuthClientCredentials}.
	 */
	private static final Log log = Log.getLog(OAuthClientCredentials.class);

	/**
	 * Proxy Host set by user for Rest Client.
	 */
	private String proxyHost;

	/**
	 * Proxy Port set by user for Rest Client.
	 */
	private String proxyPort;
	
	/**
	 * Client ID set by user for Rest Client.
	 */
	private String client_id;
	
	/**
	 * Client Secret set by user for Rest Client.
	 */
	private String client_secret;
	
	/**
	 * Authentication Server Url set by user for Rest Client.
	 */
	private String authenticationServerUrl;
	/**
	 * Scope for Auth
	 */
	private String scope;

	/**
	 * Custom Authentication headers for Rest Client
	 */
	private Map<String, String> customAuthHeaders;

	/**
	 * Invoked at OAuthClientCredentials's
	 * {@link AuthenticationPlugin#getAuthHeaders(Map)} to fetch access token
	 * and return Authorization Header
	 * 
	 * @param authParams
	 *            as Configuration Parameters
	 * @return Map as Authentication Headers
	 */
	@Override
	public Map<String, String> getAuthHeaders(Map<String, Object> authParams) {

		// A field changes only when its key is present, so values from an earlier call on this
		// instance stay in use. A key mapped to null stores the text "null".
		if (authParams.containsKey("clientId"))
			this.client_id = String.valueOf(authParams.get("clientId"));

		if (authParams.containsKey("clientSecret"))
			this.client_secret = String.valueOf(authParams.get("clientSecret"));

		if (authParams.containsKey("authenticationServerUrl"))
			this.authenticationServerUrl = String.valueOf(authParams
							.get("authenticationServerUrl"));

		if (authParams.containsKey("proxyHost"))
			this.proxyHost = String.valueOf(authParams.get("proxyHost"));

		if (authParams.containsKey("proxyPort"))
			this.proxyPort = String.valueOf(authParams.get("proxyPort"));
		
		if (authParams.containsKey("scope"))
			this.scope = String.valueOf(authParams.get("scope"));
		
		// Unchecked cast: the value must be a Map of String names to String values.
		if (authParams.containsKey("customAuthHeaders"))
			this.customAuthHeaders = (Map) authParams
					.get("customAuthHeaders");

		Map<String, String> authHeaders = new HashMap<String, String>();
		List<BasicNameValuePair> parametersBody = null;

		HttpClientBuilder clientBuilder = HttpClients.custom();
		HttpEntity entity = null;
		String jsonResp = null;

		parametersBody = getAccessTokenRequest();
		setProxy(clientBuilder);

		// These headers become default headers of the token client, so they go out with the token
		// request as well.
		if (customAuthHeaders != null)
			RESTCommonUtils.setCustomAuthHeaders(customAuthHeaders,
					clientBuilder);

		try {
			// UTF-8 is a charset every Java platform must support, so this catch is not expected
			// to run.
			entity = new UrlEncodedFormEntity(parametersBody, "UTF-8");
		} catch (UnsupportedEncodingException e) {

			// The request body carries the client secret, so it is kept out of the log and the message
			log.error("Failed while Encoding access token request. " + e.getMessage());
			throw new ConnectorException(
					MessageLocalizer.getMessage("ex.unsupportedEncoding",
							"Failed while Encoding access token request",
							"access token request"), e);
		}

		// A new client is built for each call, so no connection or token is reused between calls.
		jsonResp = ClientHandler.executeRequest(clientBuilder.build(),
				authenticationServerUrl, RESTCommonConstants.HTTPOperationType.POST, null,
				entity);
		JSONParser parser = new JSONParser();
		Map<String, Object> jsonResponseMap = parser.convertJsonToMap(jsonResp);
		
		// The token response must be a JSON object whose access_token is a JSON string; any other
		// type fails this cast.
		String accessToken = (String) jsonResponseMap.get("access_token");
		authHeaders.put("Authorization", "Bearer " + accessToken);
		return authHeaders;
	}

	/**
	 * Prepares Access Token request POST message payload.
	 */
	private List<BasicNameValuePair> getAccessTokenRequest() {
		
		List<BasicNameValuePair> parametersBody = new ArrayList<BasicNameValuePair>();

		parametersBody.add(new BasicNameValuePair("grant_type",
                RESTCommonConstants.CLIENT_CREDENTIALS));
		parametersBody.add(new BasicNameValuePair("client_id", client_id));
		parametersBody.add(new BasicNameValuePair("client_secret",  client_secret));
		// Scope is left out only when it was never supplied. A blank scope is still sent.
		if(this.scope != null)
			parametersBody.add(new BasicNameValuePair("scope", this.scope));
		
		return parametersBody;
	}

	private void setProxy(HttpClientBuilder clientBuilder) {
		// A proxy is set only when both host and port are non-blank. The port must parse as an
		// int, otherwise NumberFormatException propagates.
		if (StringUtil.isNotBlank(proxyHost) && StringUtil.isNotBlank(proxyPort)) {
			HttpHost proxy = new HttpHost(proxyHost,
					Integer.parseInt(proxyPort));
			HttpRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy) ;
			clientBuilder.setRoutePlanner(routePlanner);
		}
	}

}
