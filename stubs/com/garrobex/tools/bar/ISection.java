// Stand-in for the BAR manifest library (not available): a manifest section, an ordered list of attributes.
package com.garrobex.tools.bar;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public interface ISection {

    /** The dash-separated prefix the attribute names share, without their last part; null when empty. */
    String getName();

    /** The first attribute of that name, or null. */
    IAttribute getAttribute(String name);

    /** The section's own list of attributes, in order. */
    List<IAttribute> getAttributes();

    boolean containsAttribute(String name);

    void addAttribute(IAttribute attribute);

    /** Removes every attribute of that name. */
    void removeAttribute(String name);

    /** Sets the value of the first attribute of that name, adding the attribute when absent. */
    void setAttributeValue(String name, String value);

    /** Writes one "Name: value" line per attribute, then a blank line, all ending in CRLF. */
    void write(Writer writer) throws IOException;
}
