package org.teltarex.restcommon.auth.impl;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.teltarex.restcommon.auth.spi.AuthenticationPlugin;
import org.teltarex.restcommon.utils.RESTCommonConstants;

/**
 * Authentication plugin to implement Basic authentication.
 */
public class HttpBasicAuth implements AuthenticationPlugin {

	/**
	 * Returns Basic authentication header.
	 * @param authParams
	 * @return key-value containing basic authentication header
	 * @see AuthenticationPlugin#getAuthHeaders(Map)
	 */
	@Override
	public Map<String, String> getAuthHeaders(Map<String, Object> authParams) {
		// Declare new map for authentication headers
		final Map<String, String> authHeaders = new HashMap<>();

		// The value is "Basic " plus the Base64 of "username:password" in
		// RESTCommonConstants.DEFAULT_CHARSET; for example user "a" with password "b" gives "Basic
		// YTpi".
		authHeaders.put("Authorization", "Basic "
				+ new String(Base64.encodeBase64((authParams.get("username")
						+ ":" + authParams.get("password"))
								.getBytes(RESTCommonConstants.DEFAULT_CHARSET))));

		return authHeaders;
	}

}
