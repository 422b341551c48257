// Stand-in for the BAR manifest library (not available): the outcome of validating a manifest.
package com.garrobex.tools.bar;

import java.util.List;

public interface IResultSet {

    boolean isValid();

    List<IResultMessage> getMessages();
}
