// Stand-in for the connector framework: only the members the library calls.
package org.teltarex.framework.common.exceptions;

public class ConnectorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConnectorException(String message) {
        super(message);
    }

    public ConnectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
