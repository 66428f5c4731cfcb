package org.teltarex.restcommon.auth.impl;

import java.util.HashMap;
import java.util.Map;

import org.teltarex.common.StringUtil;
import org.teltarex.common.logging.Log;
import org.teltarex.framework.common.exceptions.ConnectorException;
import org.teltarex.restcommon.auth.spi.AuthenticationPlugin;
import org.teltarex.restcommon.utils.MessageLocalizer;

/**
 * Provides the implementation of the OAuth (Authorization Code) authentication
 * plugin.
 * 
 * The difference between the functionality of this class compared to that of
 * the other OAuth plugins (OAuthClientCredentials, OAuthJWT, etc.) is that this
 * class does not retrieve an access token from an authentication server; it
 * only uses the access token supplied in the custom authentication headers.
 * Optionally, the expiry time for the token can be specified, in which case it
 * is propagated.
 * 
 * <p>
 * <b>Warning:</b> When using this plugin, the caller is responsible for
 * managing the access token lifecycle and for providing the token in the
 * expected format.
 * 
 * @see OAuthClientCredentials OAuthClientCredentials - Authentication plugin to
 *      implement OAuth Client Credentials authentication.
 */
public class OAuthAuthorizationCode implements AuthenticationPlugin {

	/**
	 * Logger.
	 */
	private static final Log log = Log.getLog(OAuthAuthorizationCode.class);


	/**
	 * Returns Bearer authentication header using access token. Optionally, the
	 * expiry time can also be specified. If specified, then this would be
	 * propagated.
	 * 
	 * @param authParams
	 * @return key-value containing OAUth authentication header
	 * @see AuthenticationPlugin#getAuthHeaders(Map)
	 */
	@Override
	public Map<String, String> getAuthHeaders(Map<String, Object> authParams) {

		/*
		 * Declare new map for authentication headers and a map to hold the
		 * header name-value pairs of the custom authentication header.
		 */
		final Map<String, String> authHeaders = new HashMap<>();
		// No token is fetched here, so the caller must supply the customAuthHeaders map, holding
		// access_token and optionally expires_in; access_token is read from it directly.
		final Map<String, String> customAuthHeaders = (Map<String, String>) authParams.get("customAuthHeaders");

		/*
		 * Check whether an access token is specified and construct the header
		 * value with it.
		 */
		final String accessToken = customAuthHeaders
				.get("access_token");
		// A null, empty or whitespace-only token is rejected before any header is built, so this
		// method never returns a Bearer header without a token.
		if (StringUtil.isBlank(accessToken)){
			throw new ConnectorException(MessageLocalizer.getMessage("ex.emptyAccessToken",
					"Please provide a value for access_token."));
		}
		authHeaders.put("Authorization",
				"Bearer " + accessToken);

		/*
		 * If an expiry time is specified, then retrieve it and propagate it.
		 */
		if (customAuthHeaders
				.containsKey("expires_in")) {
			// expires_in is passed on as text under accessTokenValidity, the key the
			// token-fetching plugins also use; when expires_in is absent, the key is left out of
			// the result.
			authHeaders.put("accessTokenValidity",
					String.valueOf(customAuthHeaders
							.get("expires_in")));
		}

		/*
		 * Log token validity and return the authentication headers.
		 */
		log.info("Access Token Validity: {0}. ",
				authHeaders.get("accessTokenValidity"));

		return authHeaders;
	}

}
