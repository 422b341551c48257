// Stand-in for the BAR manifest library (not available): which rules apply, before or after signing.
package com.garrobex.tools.bar;

public enum SigningType {
    UNSIGNED,
    SIGNED
}
