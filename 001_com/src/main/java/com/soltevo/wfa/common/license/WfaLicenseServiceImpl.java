/*
 * Stateless license service that keeps one Base64 key in a system Preferences node and rebuilds a
 * License from it on every call. toLicense decodes the key as ASCII, parses the leading date in UK
 * short date-time format to decide expiry, takes the text before the first semicolon as the date
 * string, and reads the type from markers in the text. setLicenseKey checks a key through the same
 * path before storing it, or clears the stored key when given null or empty.
 */
package com.soltevo.wfa.common.license;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.ejb.Stateless;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

@Stateless
public class WfaLicenseServiceImpl implements WfaLicenseService {
    public static final String NODE = "com/soltevo/wfa";
    public static final String KEY = "license";

    public WfaLicenseServiceImpl() {
    }

    @Override
    public License getLicense() {
        // With no stored key this is null, and toLicense then throws Missing license, so this
        // method and both type checks throw when nothing is stored.
        String licenseKey = preferenceNode().get(KEY, null);
        return toLicense(licenseKey);
    }

    @Override
    public boolean isNetAppLicensed() {
        return this.getLicense().getType() == LicenseType.NETAPP;
    }

    @Override
    public boolean isPsLicensed() {
        return this.getLicense().getType() == LicenseType.PS;
    }

    /**
     * Throws LicenseException for a null key or for decoded text whose start does not parse as a
     * date; e.g. decoded text D;type=PS gives date string D and type PS.
     */
    protected License toLicense(String licenseKey) {
        if (licenseKey != null) {
            try {
                String decodedLicenseString = decode(licenseKey);
                boolean expired = calculateIsExpired(decodedLicenseString);
                LicenseType type = calculateType(decodedLicenseString);
                String dateString = decodedLicenseString.indexOf(";") > -1 ? decodedLicenseString.substring(0, decodedLicenseString.indexOf(";")) : decodedLicenseString;

                return new License(
                    licenseKey,
                    dateString,
                    expired,
                    type);
            } catch (ParseException e) {
                throw new LicenseException("Could not validate license key '" + licenseKey + "'");
            }
        }
        throw new LicenseException("Missing license");
    }

    private LicenseType calculateType(String decodedLicenseString) {
        // "type=PS" takes precedence over "type=NetApp"
        LicenseType type;
        // Markers are matched anywhere in the decoded text, not only after the semicolon.
        if ( decodedLicenseString.indexOf("type=PS") > -1 ) {
            type = LicenseType.PS;
        } else if ( decodedLicenseString.indexOf("type=NetApp") > -1 ) {
            type = LicenseType.NETAPP;
        } else {
            type = LicenseType.NORMAL;
        }
        return type;
    }

    private boolean calculateIsExpired(String decodedLicenseString) throws ParseException {
        DateFormat dateFormat = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT,
            Locale.UK
        );
        // DateFormat.parse reads only a leading date and ignores the rest, which lets the type
        // suffix follow it; expired means the current time is after that instant.
        return new Date().after(dateFormat.parse(decodedLicenseString));
    }

    @Override
    public License setLicenseKey(String licenseKey) {
        if (licenseKey == null || licenseKey.isEmpty()) {
            preferenceNode().remove(KEY);
            return new License();
        }

        // put runs only after toLicense and assertNotExpired both return, so a key that fails
        // either one is not stored.
        License license = toLicense(licenseKey);
        license.assertNotExpired();
        preferenceNode().put(KEY, licenseKey);
        return license;
    }

    protected Preferences preferenceNode() {
        // Uses the system root, so the key is machine-wide rather than per user.
        return Preferences.systemRoot().node(NODE);
    }

    /**
     * Return the Base64 encoding of the date string.
     *
     * @param dateStr
     * @return The base64 encoding of the date string
     */
    protected String encode(String dateStr) {
        byte[] encoded = Base64.encodeBase64(StringUtils.getBytesUsAscii(dateStr));
        return StringUtils.newStringUsAscii(encoded);
    }

    /**
     * Return the date from a Base64 encoding.
     *
     * @param licenseKey
     * @return the decoded license string
     */
    protected String decode(String licenseKey) {
        byte[] decoded = Base64.decodeBase64(StringUtils.getBytesUsAscii(licenseKey));
        return StringUtils.newStringUsAscii(decoded);
    }

}
