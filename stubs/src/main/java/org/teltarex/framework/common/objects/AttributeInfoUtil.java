// Stand-in for the connector framework: only the members the library calls.
package org.teltarex.framework.common.objects;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class AttributeInfoUtil {

    private AttributeInfoUtil() {
    }

    /**
     * Maps each attribute info by its name.
     */
    public static Map<String, AttributeInfo> toMap(Collection<AttributeInfo> infos) {
        Map<String, AttributeInfo> map = new HashMap<>();
        for (AttributeInfo info : infos) {
            map.put(info.getName(), info);
        }
        return map;
    }
}
