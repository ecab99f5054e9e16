/*
 * Holds a dotted numeric version string and orders versions group by group as numbers, treating
 * missing trailing groups as zero, so equals, compareTo and hashCode all treat "1.2" and "1.2.0"
 * as the same version.
 */
package app.glide;

public class Version implements Comparable {

    private String version;

    public final String getVersion() {
        return this.version;
    }

    public Version(String version) {
        if (version == null)
            throw new IllegalArgumentException("Version can not be null");
        // Accepts only digit groups separated by single dots, such as "1.10.3"; "1.", ".1" and
        // "v1" are rejected.
        if (!version.matches("[0-9]+(\\.[0-9]+)*"))
            throw new IllegalArgumentException("Invalid version format");
        this.version = version;
    }

    public int compareVersions(Version version) {

        if (version == null) {
            return 1;
        }


        // Example: "1.2" against "1.2.1" pads the shorter one with 0 at index 2, and 0 < 1 gives
        // -1; a group above Integer.MAX_VALUE passes the format check but makes parseInt throw
        // NumberFormatException.
        String[] v1s = this.getVersion().split("\\.");
        String[] v2s = version.getVersion().split("\\.");

        int length = Math.max(v1s.length, v2s.length);
        for (int i = 0; i < length; i++) {
            int v1 = i < v1s.length ? Integer.parseInt(v1s[i]) : 0;
            int v2 = i < v2s.length ? Integer.parseInt(v2s[i]) : 0;
            if (v1 < v2)
                return -1;
            else if (v1 > v2)
                return 1;
        }
        return 0;
    }

    @Override

    public int compareTo(Object o) {
        return compareVersions((Version) o);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (getClass() != other.getClass()) return false;

        return compareVersions((Version) other) == 0;
    }

    /**
     * Hashes the groups' numbers without the trailing zero groups, so versions that are equal, such
     * as "1.2" and "1.2.0", get the same hash.
     */
    @Override
    public int hashCode() {
        String[] groups = this.getVersion().split("\\.");
        int length = groups.length;
        while (length > 0 && Integer.parseInt(groups[length - 1]) == 0)
            length--;
        int hash = 0;
        for (int i = 0; i < length; i++)
            hash = 31 * hash + Integer.parseInt(groups[i]);
        return hash;
    }
}
