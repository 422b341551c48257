// Stand-in for the BAR manifest library (not available): one validation problem; toString names the section and attribute.
package com.garrobex.tools.bar;

public interface IResultMessage {

    String toString();
}
