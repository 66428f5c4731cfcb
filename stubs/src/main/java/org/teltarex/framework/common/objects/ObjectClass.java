// Stand-in for the connector framework: only the members the library calls.
package org.teltarex.framework.common.objects;

public class ObjectClass {

    private final String type;

    public ObjectClass(String type) {
        this.type = type;
    }

    public String getObjectClassValue() {
        return type;
    }
}
