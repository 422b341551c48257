// Stand-in for the BAR manifest library (not available): one "Name: value" line of a manifest.
package com.garrobex.tools.bar;

public interface IAttribute {

    String getName();

    String getValue();

    void setValue(String value);
}
