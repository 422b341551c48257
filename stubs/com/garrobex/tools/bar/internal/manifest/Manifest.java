// Stand-in for the BAR manifest library (not available): a manifest, its sections in order; looks up, edits, validates, writes.
package com.garrobex.tools.bar.internal.manifest;

import com.garrobex.tools.bar.IManifest;
import com.garrobex.tools.bar.IResultSet;
import com.garrobex.tools.bar.ISection;
import com.garrobex.tools.bar.IVersion;
import com.garrobex.tools.bar.PackageType;
import com.garrobex.tools.bar.RuleSet;
import com.garrobex.tools.bar.Version;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class Manifest implements IManifest {

    private final List<ISection> sections = new ArrayList<>();

    public Manifest() {
    }

    public ISection getSection(String name) {
        for (ISection section : sections) {
            if (name.equals(section.getName())) {
                return section;
            }
        }
        return null;
    }

    public List<ISection> getSections() {
        return sections;
    }

    public List<ISection> getSections(String name) {
        List<ISection> found = new ArrayList<>();
        for (ISection section : sections) {
            if (name.equals(section.getName())) {
                found.add(section);
            }
        }
        return found;
    }

    public void addSection(ISection section) {
        sections.add(section);
    }

    public void removeSection(ISection section) {
        sections.remove(section);
    }

    public String getAttributeValue(String name) {
        ISection section = sectionHolding(name);
        return section == null ? null : section.getAttribute(name).getValue();
    }

    public void setAttributeValue(String name, String value) {
        ISection section = sectionHolding(name);
        String prefix = name;
        int dash;
        while (section == null && (dash = prefix.lastIndexOf('-')) > 0) {
            prefix = prefix.substring(0, dash);
            section = getSection(prefix);
        }
        if (section == null) {
            section = new Section();
            addSection(section);
        }
        section.setAttributeValue(name, value);
    }

    /** "1.2" gives 1, 2; a missing minor part counts as 0. */
    public IVersion getVersion() {
        String value = getAttributeValue("Archive-Manifest-Version");
        if (value == null) {
            return null;
        }
        String[] parts = value.trim().split("\\.");
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return new Version(major, minor);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Archive: Archive-Manifest-Version \"" + value + "\" is not a version number");
        }
    }

    public PackageType getPackageType() {
        String value = getAttributeValue("Package-Type");
        if ("application".equals(value)) {
            return PackageType.APPLICATION;
        }
        if ("debug-token".equals(value)) {
            return PackageType.DEBUG_TOKEN;
        }
        if ("system".equals(value)) {
            return PackageType.SYSTEM;
        }
        return null;
    }

    public IResultSet validate(RuleSet ruleSet) {
        ResultSet results = new ResultSet();
        for (RuleSet.Rule rule : ruleSet.getRules()) {
            ISection section = getSection(rule.getSection());
            if (section == null || !section.containsAttribute(rule.getAttribute())) {
                results.add(rule.getSection(), rule.getAttribute(), "is missing");
            } else if (rule.isFourNumbers()
                    && !section.getAttribute(rule.getAttribute()).getValue().matches("[0-9]+(\\.[0-9]+){3}")) {
                results.add(rule.getSection(), rule.getAttribute(), "must be four numbers separated by dots");
            }
        }
        return results;
    }

    public void write(Writer writer) throws IOException {
        for (ISection section : sections) {
            section.write(writer);
        }
    }

    private ISection sectionHolding(String name) {
        for (ISection section : sections) {
            if (section.containsAttribute(name)) {
                return section;
            }
        }
        return null;
    }
}
