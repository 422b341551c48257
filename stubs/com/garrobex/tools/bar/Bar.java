// Stand-in for the BAR manifest library (not available): an opened BAR archive, holding its manifest.
package com.garrobex.tools.bar;

public final class Bar {

    private final IManifest manifest;

    Bar(IManifest manifest) {
        this.manifest = manifest;
    }

    public IManifest getManifest() {
        return manifest;
    }
}
