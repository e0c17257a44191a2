/*
 * Holds a major.minor.revision version, with each part limited to one to three digits when parsed
 * from a string such as "1.2.3". compareTo orders versions numerically field by field from major
 * down, and equals and hashCode use the same three fields. incrementVersionField bumps the minor
 * or revision field, capped at 999. determineParentUpdateType maps a change at one level to a
 * VersionUpdateType one level lower.
 */
package com.soltevo.wfa.common.entity;

import com.soltevo.wfa.common.validation.ValidationException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *         Represents a version .
 *         <p/>   
 *         The version is represented as a three part number: x.y.z
 *         <p/>
 *         where:
 *         
 *         x is the Major Sequence
 *         y is the Minor Sequence
 *         z is the Revision Sequence
 *         
 *         In a version, each sequence can be a number between 0-999.
 *         
 */
public class Version implements Comparable{

    private static final String PATTERN = "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$";
    private static final short MAX_VERSION_FIELD_VALUE = 999;

    private short major;
    private short minor;
    private short revision;

    /**
     * Leaves the version at 0.0.0.
     */
    public Version() {

    }

    public Version(String versionString) throws ValidationException {

        Pattern pattern = Pattern.compile(PATTERN);
        Matcher matcher = pattern.matcher(versionString);
        if (matcher.find()) {
            this.major = Short.parseShort(matcher.group(1));
            this.minor = Short.parseShort(matcher.group(2));
            this.revision = Short.parseShort(matcher.group(3));
        } else {
            throw new ValidationException("Invalid version format. Version should be in the format nnn.nnn.nnn");
        }
    }

    @Override
    public String toString() {
        // Produces "Version = {1.2.3}", unlike getVersionString's "1.2.3", which VersionBridge and
        // ProjectionToResultTransformer use.
        return "Version = {" + major + "." + minor + "." + revision + "}";
    }

    @Override
    public int compareTo(Object o) {
        Version other = (Version) o;
        if (this.major != other.major) {
            return this.major > other.major ? 1 : -1;
        }
        if (this.minor != other.minor) {
            return this.minor > other.minor ? 1 : -1;
        }
        if (this.revision != other.revision) {
            return this.revision > other.revision ? 1 : -1;
        }
        return 0;
    }

    public String getVersionString() {
        return major + "." + minor + "." + revision;
    }

    /**
     * Lower fields are not reset, so 1.2.5 with MINOR_CHANGE becomes 1.3.5; a field at 999 stays
     * 999; NO_CHANGE, null and anything else leave the version unchanged; major is never
     * incremented.
     */
    public void incrementVersionField(VersionUpdateType versionUpdateType) {

        if (VersionUpdateType.NO_CHANGE == versionUpdateType) {
            return;
        } else if (VersionUpdateType.MINOR_CHANGE == versionUpdateType)
        {
            this.minor = this.minor < MAX_VERSION_FIELD_VALUE ? ++this.minor : this.minor;
        } else if (VersionUpdateType.REVISION_CHANGE == versionUpdateType) {
            this.revision = this.revision < MAX_VERSION_FIELD_VALUE ? ++this.revision : this.revision;
        }
    }

    /**
     * Throws when this version is lower than the argument, e.g. 1.2.0 against 1.3.0; otherwise it
     * delegates, and the static form only tests inequality, so argument order there does not
     * change the result.
     */
    public VersionUpdateType determineParentUpdateType(Version newVersion) {

        if(this.compareTo(newVersion) < 0) {
            throw new ValidationException("Specified version '" + newVersion.getVersionString() + "' lesser than existing version '" + this.getVersionString() + "'");
        }

        return Version.determineParentUpdateType(newVersion, this);

    }

    /**
     * For example, 1.2.3 to 2.0.0 gives MINOR_CHANGE, 1.2.3 to 1.4.0 gives REVISION_CHANGE, and
     * 1.2.3 to 1.2.9 gives NO_CHANGE.
     */
    public static VersionUpdateType determineParentUpdateType(Version oldVersion, Version newVersion) {

       if (newVersion.major != oldVersion.major) {
            return VersionUpdateType.MINOR_CHANGE;
        }
        if (newVersion.minor != oldVersion.minor) {
            return VersionUpdateType.REVISION_CHANGE;
        }
        return VersionUpdateType.NO_CHANGE;

    }

    public short getMajor() {
        return major;
    }

    public short getMinor() {
        return minor;
    }

    public short getRevision() {
        return revision;
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Version)) {
            return false;
        }

        Version version = (Version) o;

        if (major != version.major) {
            return false;
        }
        if (minor != version.minor) {
            return false;
        }
        if (revision != version.revision) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // For example, 1.2.3 hashes to (1*31+2)*31+3 = 1026.
        int result = (int) major;
        result = 31 * result + (int) minor;
        result = 31 * result + (int) revision;
        return result;
    }
}
