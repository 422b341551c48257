// Stand-in for the BAR manifest library (not available): the attributes a manifest must hold, as plain data.
package com.garrobex.tools.bar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RuleSet {

    /** One required attribute of a named section, optionally four dot-separated numbers. */
    public static final class Rule {

        private final String section;
        private final String attribute;
        private final boolean fourNumbers;

        Rule(String section, String attribute, boolean fourNumbers) {
            this.section = section;
            this.attribute = attribute;
            this.fourNumbers = fourNumbers;
        }

        public String getSection() {
            return section;
        }

        public String getAttribute() {
            return attribute;
        }

        public boolean isFourNumbers() {
            return fourNumbers;
        }
    }

    private final List<Rule> rules = new ArrayList<>();

    void require(String section, String attribute, boolean fourNumbers) {
        rules.add(new Rule(section, attribute, fourNumbers));
    }

    public List<Rule> getRules() {
        return Collections.unmodifiableList(rules);
    }
}
