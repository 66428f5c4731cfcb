// Stand-in for the connector framework: only the members the library calls.
package org.teltarex.framework.common.objects;

import java.util.Set;

public class EmbeddedObject {

    private final Set<Attribute> attributes;

    public EmbeddedObject(Set<Attribute> attributes) {
        this.attributes = attributes;
    }

    public Set<Attribute> getAttributes() {
        return attributes;
    }
}
