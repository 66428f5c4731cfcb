// Stand-in for the connector framework: only the members the library calls.
package org.teltarex.framework.common.objects;

import java.util.List;

public class Attribute {

    private final String name;
    private final List<Object> value;

    public Attribute(String name, List<Object> value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public List<Object> getValue() {
        return value;
    }
}
