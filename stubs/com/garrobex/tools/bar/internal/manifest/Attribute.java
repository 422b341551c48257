// Stand-in for the BAR manifest library (not available): one "Name: value" attribute, value stored as given.
package com.garrobex.tools.bar.internal.manifest;

import com.garrobex.tools.bar.IAttribute;

public class Attribute implements IAttribute {

    private final String name;
    private String value;

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
