// Stand-in for the connector framework: only the members the library calls.
package org.teltarex.framework.common.objects;

import java.util.Set;

public class Schema {

    private final Set<ObjectClassInfo> objectClassInfo;

    public Schema(Set<ObjectClassInfo> objectClassInfo) {
        this.objectClassInfo = objectClassInfo;
    }

    /**
     * The object class info of the given type, or null when the schema has none.
     */
    public ObjectClassInfo findObjectClassInfo(String type) {
        for (ObjectClassInfo info : objectClassInfo) {
            if (info.type.equals(type)) {
                return info;
            }
        }
        return null;
    }
}
