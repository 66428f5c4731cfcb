// Stand-in for the connector framework: only the members the library calls.
package org.teltarex.framework.common.objects;

public final class Name {

    public static final String NAME = "__NAME__";

    private Name() {
    }
}
