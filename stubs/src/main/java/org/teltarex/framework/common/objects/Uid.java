// Stand-in for the connector framework: only the members the library calls.
package org.teltarex.framework.common.objects;

public final class Uid {

    public static final String NAME = "__UID__";

    private Uid() {
    }
}
