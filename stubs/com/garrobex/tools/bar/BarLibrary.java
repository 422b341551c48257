// Stand-in for the BAR manifest library (not available): reads manifests, opens BARs, gives the validation rules.
package com.garrobex.tools.bar;

import com.garrobex.tools.bar.internal.manifest.Attribute;
import com.garrobex.tools.bar.internal.manifest.Manifest;
import com.garrobex.tools.bar.internal.manifest.Section;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class BarLibrary {

    private static final String MANIFEST_ENTRY = "META-INF/MANIFEST.MF";

    private BarLibrary() {
    }

    /**
     * Reads a manifest: "Name: value" lines (LF or CRLF), continuation lines starting with one
     * space, a blank line ending each section. A blank line right after another ends an empty
     * section, so a written manifest reads back to the same sections.
     */
    public static IManifest createManifest(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        IManifest manifest = new Manifest();
        ISection section = new Section();
        IAttribute last = null;
        int number = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            number++;
            if (line.isEmpty()) {
                manifest.addSection(section);
                section = new Section();
                last = null;
            } else if (line.startsWith(" ")) {
                if (last == null) {
                    throw new IOException("Manifest line " + number + ": continuation line without an attribute");
                }
                last.setValue(last.getValue() + line.substring(1));
            } else {
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    throw new IOException("Manifest line " + number + ": expected \"Name: value\"");
                }
                String value = line.substring(colon + 1);
                if (value.startsWith(" ")) {
                    value = value.substring(1);
                }
                last = new Attribute(line.substring(0, colon), value);
                section.addAttribute(last);
            }
        }
        if (!section.getAttributes().isEmpty()) {
            manifest.addSection(section);
        }
        return manifest;
    }

    /** Opens a BAR (zip) and reads its META-INF/MANIFEST.MF. */
    public static Bar createBarFromArchive(File file) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry(MANIFEST_ENTRY);
            if (entry == null) {
                throw new IOException(file + " holds no " + MANIFEST_ENTRY);
            }
            try (InputStream in = zip.getInputStream(entry)) {
                return new Bar(createManifest(in));
            }
        }
    }

    /** The attributes a manifest of that version and package type must hold before or after signing. */
    public static RuleSet getRuleSet(IVersion version, PackageType packageType, SigningType signingType) {
        boolean signed = signingType == SigningType.SIGNED;
        RuleSet rules = new RuleSet();
        rules.require("Archive", "Archive-Manifest-Version", false);
        rules.require("Package", "Package-Name", false);
        rules.require("Package", "Package-Type", false);
        rules.require("Package", "Package-Version", true);
        if (signed) {
            rules.require("Package", "Package-Author", false);
            rules.require("Package", "Package-Author-Id", false);
            rules.require("Package", "Package-Id", false);
            rules.require("Package", "Package-Version-Id", false);
            rules.require("Package", "Package-Author-Certificate-Hash", false);
            if (version != null && version.isGreaterThanOrEqualTo(new Version(1, 2))) {
                rules.require("Package", "Package-Issue-Date", false);
            }
        }
        if (packageType == PackageType.APPLICATION) {
            rules.require("Application", "Application-Name", false);
            rules.require("Application", "Application-Version", true);
            if (signed) {
                rules.require("Application", "Application-Id", false);
                rules.require("Application", "Application-Version-Id", false);
            }
        } else if (packageType == PackageType.DEBUG_TOKEN) {
            rules.require("Debug-Token", "Debug-Token-Device-Id", false);
        }
        return rules;
    }
}
