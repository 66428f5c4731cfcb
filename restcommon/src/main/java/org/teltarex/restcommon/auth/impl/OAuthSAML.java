/*
 * Gets an OAuth bearer token in two form-encoded POSTs. The first sends the client id, the body of
 * a PEM private key file, the user id and the client URL to the assertion endpoint. Its response
 * text becomes the assertion in a SAML 2.0 bearer grant posted to the token endpoint.
 * getAuthHeaders calls initialize first because both request builders and getPrivateKey read the
 * instance fields it sets. One client builder, set up with proxy and custom headers, builds the
 * client for both calls. The result holds the Authorization header and, when the token endpoint
 * returns one, a validity entry.
 */
package org.teltarex.restcommon.auth.impl;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

public class OAuthSAML implements AuthenticationPlugin {
	private static final Log log = Log.getLog(OAuthSAML.class);
	
	private String client_id;
	private String user_id;
	private String clientUrl;
	private String company_id;
	private String proxyHost;
	private String proxyPort;
	private String proxyUser;
	private String proxyPassword;
	private String samlAssertionUrl;
	private String tokenUrl;
	private Map<String, String> customAuthHeaders;
	private String privateKeyLocation;
	
	private String privateKey;
	
	/**
	 * Copies only the keys present in authParams, so a field whose key is missing keeps whatever
	 * an earlier call set, or null on first use.
	 */
	public void initialize(Map<String, Object> authParams){
		if(authParams.containsKey("clientId")){
			this.client_id = String.valueOf(authParams.get("clientId"));
		}
		if(authParams.containsKey("username")){
			this.user_id = String.valueOf(authParams.get("username"));
		}
		if(authParams.containsKey("clientUrl")){
			this.clientUrl = String.valueOf(authParams.get("clientUrl"));
		}
		if(authParams.containsKey("companyId")){
			this.company_id = String.valueOf(authParams.get("companyId"));
		}
		if(authParams.containsKey("authorizationUrl")){
			this.samlAssertionUrl = String.valueOf(authParams.get("authorizationUrl"));
		}
		if(authParams.containsKey("authenticationServerUrl")){
			this.tokenUrl = String.valueOf(authParams.get("authenticationServerUrl"));
		}
		if(authParams.containsKey("privateKeyLocation")){
			this.privateKeyLocation = String.valueOf(authParams.get("privateKeyLocation"));
		}

		if(authParams.containsKey("proxyHost")){
			this.proxyHost = String.valueOf(authParams.get("proxyHost"));
		}
		if(authParams.containsKey("proxyPort")){
			this.proxyPort = String.valueOf(authParams.get("proxyPort"));
		}
		if(authParams.containsKey("proxyUser")){
			this.proxyUser = String.valueOf(authParams.get("proxyUser"));
		}
		if(authParams.containsKey("proxyPassword")){
			this.proxyPassword = String.valueOf(authParams.get("proxyPassword"));
		}
		if(authParams.containsKey("customAuthHeaders")){
			// Unchecked cast, so the entries of this map are assumed to be strings.
			this.customAuthHeaders = (Map<String, String>) authParams.get("customAuthHeaders");
		}
		
		// Runs after the loop of assignments because it reads privateKeyLocation. An IOException
		// is only logged, so privateKey keeps its previous value (null the first time) and the
		// assertion request is still sent.
		try {
			privateKey = this.getPrivateKey(privateKeyLocation);
		} catch (IOException e) {
			log.error("Exception occourred while reading the private key.");
			e.printStackTrace();
		}
	}

	public Map<String, String> getAuthHeaders(Map<String, Object> authParams) {
		log.info("Enter OAuthSAML.getAuthHeaders");
		this.initialize(authParams);
		Map<String, String> authHeaders = new HashMap<String,String>();
		List<BasicNameValuePair> parametersBody = null;
		HttpClientBuilder clientBuilder =  HttpClients.custom();		
		HttpEntity entity = null;
		String samlResponse = null;
		String tokenResponse = null;
		
		// Built after initialize so the form carries this call's client id, key, user and URL.
		parametersBody = this.getSamlAssertionRequest();
		RESTCommonUtils.setProxy(clientBuilder, proxyHost, proxyPort, proxyUser, proxyPassword);
		if(null != this.customAuthHeaders)
			RESTCommonUtils.setCustomAuthHeaders(this.customAuthHeaders, clientBuilder);
		try {
			entity = new UrlEncodedFormEntity(parametersBody, "UTF-8");	
		} catch (UnsupportedEncodingException e) {
			log.error("Failed while Encoding the request parameters. " + e.getMessage());
			throw new ConnectorException(MessageLocalizer.getMessage("ex.unsupportedEncoding", "Failed while Encoding "+ parametersBody, parametersBody), e);
		}
		// The response body is used verbatim as the assertion value in the token request below.
		samlResponse = ClientHandler.executeRequest(clientBuilder.build(), this.samlAssertionUrl, RESTCommonConstants.HTTPOperationType.POST, null, entity);
		
		parametersBody = getAccessTokenRequest(samlResponse);
		
		try {
			entity = new UrlEncodedFormEntity(parametersBody, "UTF-8");	
		} catch (UnsupportedEncodingException e) {
			log.error("Failed while Encoding the request parameters. " + e.getMessage());
			throw new ConnectorException(MessageLocalizer.getMessage("ex.unsupportedEncoding", "Failed while Encoding "+ parametersBody, parametersBody), e);
		}
		
		// A second client is built from the same builder, so the proxy and custom headers apply to
		// the token call too.
		tokenResponse = ClientHandler.executeRequest(clientBuilder.build(), tokenUrl, RESTCommonConstants.HTTPOperationType.POST, null, entity);
		
		JSONParser parser = new JSONParser();
		
		@SuppressWarnings("unchecked")
		Map<String, Object> tokenResponseMap = parser.convertJsonToMap(tokenResponse);
		
		// If the JSON has no access_token, concatenation gives the header text "Bearer null".
		String accessToken = (String) tokenResponseMap.get("access_token");
		
		authHeaders.put("Authorization", "Bearer "+accessToken);
		// expires_in is optional; String.valueOf turns a numeric value such as 3600 into "3600".
		if(tokenResponseMap.containsKey("expires_in"))
			authHeaders.put("accessTokenValidity", String.valueOf(tokenResponseMap.get("expires_in")));
		log.info("Access Token Validity: {0}. ",authHeaders.get("accessTokenValidity"));
		
		log.info("Exit OAuthSAML.getAuthHeaders");
		return authHeaders;
	}
	
	/**
	 * Scans the file line by line and joins, without line breaks, every line between the first
	 * "-----BEGIN ... PRIVATE KEY-----" and its matching END line. For a file with a BEGIN line,
	 * body lines "AAA" and "BBB", then an END line, it returns "AAABBB". A file with no BEGIN line
	 * gives an empty string.
	 */
	private String getPrivateKey(String fileName) throws IOException {
		InputStream is = null;
		StringBuilder builder = new StringBuilder();
		BufferedReader br = null;
		
		try {
			is = new FileInputStream(privateKeyLocation);	
			br = new BufferedReader(new InputStreamReader(is));
			boolean inKey = false;
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				if (!inKey) {
					if (line.startsWith("-----BEGIN ")
							&& line.endsWith(" PRIVATE KEY-----")) {
						inKey = true;
					}
					// Header text and anything else before the BEGIN line are skipped.
					continue;
				} else {
					if (line.startsWith("-----END ")
							&& line.endsWith(" PRIVATE KEY-----")) {
						inKey = false;
						// Stops at the first END line, so any later key in the same file is
						// ignored.
						break;
					}
					builder.append(line);
				}
			}
		}
		finally {
			// Each close has its own try/catch, so a failure closing the stream still lets the
			// reader close. Close errors are logged, not thrown.
			if(is != null)
				try {
					is.close();
				} catch (Exception ign) {
					log.error("Exception occurred while releasing input stream.");
					ign.printStackTrace();
				}
			if(br != null)
				try {
					br.close();
				} catch (Exception ign) {
					log.error("Exception occurred while releasing buffered reader.");
					ign.printStackTrace();
				}
		}
		
		return builder.toString();
	}
	
	/**
	 * The private key goes out as the joined key-body text, and clientUrl is sent under the
	 * token_url name.
	 */
	private List<BasicNameValuePair> getSamlAssertionRequest() {
		List<BasicNameValuePair> parametersBody = new ArrayList<BasicNameValuePair>();
		
		parametersBody.add(new BasicNameValuePair("client_id", client_id));
		parametersBody.add(new BasicNameValuePair("private_key", privateKey));
		parametersBody.add(new BasicNameValuePair("user_id", user_id));
		parametersBody.add(new BasicNameValuePair("token_url", clientUrl));
		
		return parametersBody;
	}
	
	/**
	 * The grant_type value is the standard SAML 2.0 bearer grant URI, and assertion carries the
	 * first endpoint's raw response.
	 */
	private List<BasicNameValuePair> getAccessTokenRequest(String assertion) {
		List<BasicNameValuePair> parametersBody = new ArrayList<BasicNameValuePair>();
		parametersBody.add(new BasicNameValuePair("grant_type", "urn:ietf:params:oauth:grant-type:saml2-bearer"));
		parametersBody.add(new BasicNameValuePair("client_id", client_id));
		parametersBody.add(new BasicNameValuePair("company_id", company_id));
		parametersBody.add(new BasicNameValuePair("assertion", assertion));
		
		return parametersBody;
	}
	
}
