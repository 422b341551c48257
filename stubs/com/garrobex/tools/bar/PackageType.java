// Stand-in for the BAR manifest library (not available): the Package-Type values the tool knows.
package com.garrobex.tools.bar;

public enum PackageType {
    APPLICATION,
    DEBUG_TOKEN,
    SYSTEM
}
