// Stand-in for the BAR manifest library (not available): the problems found by validating a manifest.
package com.garrobex.tools.bar.internal.manifest;

import com.garrobex.tools.bar.IResultMessage;
import com.garrobex.tools.bar.IResultSet;

import java.util.ArrayList;
import java.util.List;

public class ResultSet implements IResultSet {

    /** One problem, e.g. "Package: Package-Version must be four numbers separated by dots". */
    static class Message implements IResultMessage {

        private final String text;

        Message(String section, String attribute, String problem) {
            this.text = section + ": " + attribute + " " + problem;
        }

        public String toString() {
            return text;
        }
    }

    private final List<IResultMessage> messages = new ArrayList<>();

    void add(String section, String attribute, String problem) {
        messages.add(new Message(section, attribute, problem));
    }

    public boolean isValid() {
        return messages.isEmpty();
    }

    public List<IResultMessage> getMessages() {
        return messages;
    }
}
