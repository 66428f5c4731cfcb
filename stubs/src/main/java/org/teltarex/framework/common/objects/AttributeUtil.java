// Stand-in for the connector framework: only the members the library calls.
package org.teltarex.framework.common.objects;

import java.util.List;

public final class AttributeUtil {

    private AttributeUtil() {
    }

    /**
     * The attribute's single value, or null when it has none.
     */
    public static Object getSingleValue(Attribute attr) {
        List<Object> value = attr.getValue();
        return value == null || value.isEmpty() ? null : value.get(0);
    }
}
