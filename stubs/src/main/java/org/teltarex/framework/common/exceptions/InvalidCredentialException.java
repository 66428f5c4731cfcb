// Stand-in for the connector framework: only the members the library calls.
package org.teltarex.framework.common.exceptions;

public class InvalidCredentialException extends ConnectorException {

    private static final long serialVersionUID = 1L;

    public InvalidCredentialException(String message) {
        super(message);
    }
}
