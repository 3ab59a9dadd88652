package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for ksoap2-android's SoapObject (no registry serves ksoap2): a named XML element
 * with its attributes and ordered child properties (a SoapObject or the text of a leaf).
 */
public class SoapObject {
    final String namespace;
    final String name;
    final List<String> propertyNames = new ArrayList<String>();
    final List<Object> properties = new ArrayList<Object>();
    final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        properties.add(value);
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index);
    }

    /** The attribute's value, or null when the element has no such attribute. */
    public String getAttributeAsString(String name) {
        return attributes.get(name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append(attributes).append('{');
        for (int i = 0; i < properties.size(); i++) {
            sb.append(propertyNames.get(i)).append('=').append(properties.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
