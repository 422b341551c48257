// Stand-in for the BAR manifest library (not available): a manifest version (major.minor).
package com.garrobex.tools.bar;

public interface IVersion {

    boolean isGreaterThanOrEqualTo(IVersion other);
}
