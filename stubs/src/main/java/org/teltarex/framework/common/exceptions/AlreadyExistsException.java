// Stand-in for the connector framework: only the members the library calls.
package org.teltarex.framework.common.exceptions;

public class AlreadyExistsException extends ConnectorException {

    private static final long serialVersionUID = 1L;

    public AlreadyExistsException(String message) {
        super(message);
    }
}
