// Stand-in for the connector framework: only the members the library calls.
package org.teltarex.framework.common.objects;

public final class OperationalAttributes {

    public static final String ENABLE_NAME = "__ENABLE__";

    public static final String PASSWORD_NAME = "__PASSWORD__";

    private OperationalAttributes() {
    }
}
