package org.teltarex.restcommon.auth.spi;

import java.util.Map;

/**
 * Implemented by the authentication plugins that a connector creates by class name and asks for
 * the headers to send to the target system.
 */
public interface AuthenticationPlugin {

    /*
     * Returns the authentication headers for the given configuration parameters.
     */
    Map<String, String> getAuthHeaders(Map<String, Object> authParams);
}
