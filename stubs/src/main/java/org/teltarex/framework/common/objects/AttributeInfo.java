// Stand-in for the connector framework: only the members the library calls.
package org.teltarex.framework.common.objects;

public class AttributeInfo {

    private final String name;
    private final boolean multiValued;

    public AttributeInfo(String name, boolean multiValued) {
        this.name = name;
        this.multiValued = multiValued;
    }

    public String getName() {
        return name;
    }

    public boolean isMultiValued() {
        return multiValued;
    }
}
