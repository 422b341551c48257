// Stand-in for the BAR manifest library (not available): a manifest section, named by its attributes' shared prefix.
package com.garrobex.tools.bar.internal.manifest;

import com.garrobex.tools.bar.IAttribute;
import com.garrobex.tools.bar.ISection;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class Section implements ISection {

    private final List<IAttribute> attributes = new ArrayList<>();

    public Section() {
    }

    /** E.g. Package-Name and Package-Version give "Package"; Archive-Asset-Name alone gives "Archive-Asset". */
    public String getName() {
        String[] shared = null;
        int count = 0;
        for (IAttribute attribute : attributes) {
            String[] parts = attribute.getName().split("-", -1);
            if (shared == null) {
                shared = parts;
                count = parts.length - 1;
            }
            int n = 0;
            while (n < count && n < parts.length - 1 && parts[n].equals(shared[n])) {
                n++;
            }
            count = n;
        }
        if (shared == null) {
            return null;
        }
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                name.append('-');
            }
            name.append(shared[i]);
        }
        return name.toString();
    }

    public IAttribute getAttribute(String name) {
        for (IAttribute attribute : attributes) {
            if (attribute.getName().equals(name)) {
                return attribute;
            }
        }
        return null;
    }

    public List<IAttribute> getAttributes() {
        return attributes;
    }

    public boolean containsAttribute(String name) {
        return getAttribute(name) != null;
    }

    public void addAttribute(IAttribute attribute) {
        attributes.add(attribute);
    }

    public void removeAttribute(String name) {
        attributes.removeIf(attribute -> attribute.getName().equals(name));
    }

    public void setAttributeValue(String name, String value) {
        IAttribute attribute = getAttribute(name);
        if (attribute == null) {
            addAttribute(new Attribute(name, value));
        } else {
            attribute.setValue(value);
        }
    }

    public void write(Writer writer) throws IOException {
        for (IAttribute attribute : attributes) {
            writer.write(attribute.getName() + ": " + attribute.getValue() + "\r\n");
        }
        writer.write("\r\n");
    }
}
