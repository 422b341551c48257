// Stand-in for the BAR manifest library (not available): a manifest, an ordered list of sections.
package com.garrobex.tools.bar;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public interface IManifest {

    /** The first section of that name, or null. */
    ISection getSection(String name);

    /** The manifest's own (live) list of sections. */
    List<ISection> getSections();

    /** All sections of that name, in order (a new list). */
    List<ISection> getSections(String name);

    void addSection(ISection section);

    void removeSection(ISection section);

    /** The value of the attribute in the first section holding it, or null. */
    String getAttributeValue(String name);

    /**
     * Sets the attribute in the first section holding it; when none does, adds it to the section
     * named by the longest dash-separated prefix of the name (Package-Author-Id: Package), or to a
     * new section.
     */
    void setAttributeValue(String name, String value);

    /** Archive-Manifest-Version as a version, or null when absent. */
    IVersion getVersion();

    /** Package-Type as a package type, or null when absent or unknown. */
    PackageType getPackageType();

    IResultSet validate(RuleSet ruleSet);

    /** Writes each section in order. */
    void write(Writer writer) throws IOException;
}
