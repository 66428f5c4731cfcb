// Stand-in for the connector framework: only the members the library calls.
package org.teltarex.framework.common.objects;

import java.util.Set;

public class ObjectClassInfo {

    final String type;
    private final Set<AttributeInfo> attributeInfo;

    public ObjectClassInfo(String type, Set<AttributeInfo> attributeInfo) {
        this.type = type;
        this.attributeInfo = attributeInfo;
    }

    public Set<AttributeInfo> getAttributeInfo() {
        return attributeInfo;
    }
}
