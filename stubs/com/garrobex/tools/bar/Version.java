// Stand-in for the BAR manifest library (not available): a major.minor version, compared major first.
package com.garrobex.tools.bar;

public class Version implements IVersion {

    private final int major;
    private final int minor;

    public Version(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public boolean isGreaterThanOrEqualTo(IVersion other) {
        Version o = (Version) other;
        if (major != o.major) {
            return major > o.major;
        }
        return minor >= o.minor;
    }
}
