// Stand-in for the AEVI SDK's Version: major.minor.patch. A version is compatible with a required
// one when the majors match and it is not older.
package com.telbelia.helpers;

public class Version {

    private final int major;
    private final int minor;
    private final int patch;

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Reads the leading number of each of the first three dot-separated parts; a part without one
     * counts as 0, so text that is no version parses as 0.0.0.
     */
    public static Version parse(String text) {
        int[] parts = new int[3];
        String[] split = text == null ? new String[0] : text.trim().split("\\.");
        for (int i = 0; i < parts.length && i < split.length; i++) {
            String digits = split[i].replaceAll("^(\\d*).*$", "$1");
            parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
        return new Version(parts[0], parts[1], parts[2]);
    }

    public boolean isCompatible(Version required) {
        if (major != required.major) {
            return false;
        }
        return minor != required.minor ? minor > required.minor : patch >= required.patch;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
