package org.teltarex.restcommon.example;

import java.util.HashMap;
import java.util.Map;

import org.teltarex.restcommon.auth.spi.AuthenticationPlugin;
import org.teltarex.restcommon.utils.RESTCommonConstants;
import org.teltarex.restcommon.utils.RESTCommonUtils;

/**
 * Creates an authentication plugin by class name as a connector does, and prints the headers it
 * gives. Usage: AuthExample pluginClassName [key=value ...]; the value of customAuthHeaders is a
 * list such as access_token=abc,expires_in=3600.
 */
public class AuthExample {

    public static void main(String[] args) {
        Map<String, Object> authParams = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int separator = args[i].indexOf('=');
            String key = args[i].substring(0, separator);
            String value = args[i].substring(separator + 1);
            authParams.put(key, RESTCommonConstants.CUSTOM_AUTH_HEADER.equals(key) ? RESTCommonUtils.parseCustomConfigParam(value) : value);
        }
        AuthenticationPlugin plugin = (AuthenticationPlugin) RESTCommonUtils.getInstance(args[0]);
        for (Map.Entry<String, String> header : plugin.getAuthHeaders(authParams).entrySet()) {
            System.out.println(header.getKey() + ": " + header.getValue());
        }
    }
}
