/*
 * Reads, checks and stores a Base64 license key kept under one system preference node. Both
 * getLicense and setLicenseKey go through toLicense, which decodes the key, parses its leading
 * date to decide expiry, looks for a type=PS marker and builds a License. setLicenseKey writes the
 * key only after toLicense and assertNotExpired have returned without throwing. A null or empty
 * key clears the stored key instead.
 */
package com.soltevo.wfa.ui.license;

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
		// With no stored key this passes null, which toLicense turns into a "Missing license"
		// exception.
		String licenseKey = preferenceNode().get(KEY, null);
		return toLicense(licenseKey);
	}

	License toLicense(String licenseKey) {
		if (licenseKey != null) {
			try {
				String decodedLicenseString = decode(licenseKey);
				boolean expired = calculateIsExpired(decodedLicenseString);
				boolean ps = calculateIsPS(decodedLicenseString);
				// The date part is the text before the first ';', or the whole string if there is
				// none. For example, a decoded "<date>;type=PS" gives "<date>" here and ps true.
				String dateString = decodedLicenseString.indexOf(";") > -1 ? decodedLicenseString
						.substring(0, decodedLicenseString.indexOf(";"))
						: decodedLicenseString;
				return new License(licenseKey, dateString, expired, ps);
			} catch (ParseException e) {
				throw new LicenseException(
						"Could not validate license key '" + licenseKey + "'");
			}
		} else {
			throw new LicenseException("Missing license");
		}
	}

	private boolean calculateIsPS(String decodedLicenseString) {
		return decodedLicenseString.indexOf("type=PS") > -1;
	}

	private boolean calculateIsExpired(String decodedLicenseString)
			throws ParseException {
		// DateFormat.parse reads from the start of the string and need not consume all of it, so
		// text after the date is accepted. Text that does not begin with a UK short date-time
		// throws ParseException.
		DateFormat dateFormat = DateFormat.getDateTimeInstance(
				DateFormat.SHORT, DateFormat.SHORT, Locale.UK);
		return new Date().after(dateFormat.parse(decodedLicenseString));
	}

	@Override
	public License setLicenseKey(String licenseKey) {
		if (licenseKey == null || licenseKey.isEmpty()) {
			preferenceNode().remove(KEY);
			return new License();
		} else {
			License license = toLicense(licenseKey);
			license.assertNotExpired();
			preferenceNode().put(KEY, licenseKey);
			return license;
		}
	}

	/**
	 * Creates and returns the preference node from where to retrieve preferences.
	 * 
	 * @return the system preference node to retrieve preferences from.
	 */
	protected Preferences preferenceNode() {
		return Preferences.systemRoot().node(NODE);
	}
	
	/**
	 * Encodes the given text using Base64
	 * 
	 * @param dateStr
	 *            the text to encode
	 * @return the encoded text
	 */
	public String encode(String dateStr) {
		final byte[] encoded = Base64.encodeBase64(StringUtils
				.getBytesUsAscii(dateStr));
		return StringUtils.newStringUsAscii(encoded);
	}

	/**
	 * Decodes the given Base64 encoded text
	 * 
	 * @param licenseKey
	 *            Base64 encoded text to decode
	 * @return the decoded text
	 */
	public String decode(String licenseKey) {
		final byte[] decoded = Base64.decodeBase64(StringUtils
				.getBytesUsAscii(licenseKey));
		return StringUtils.newStringUsAscii(decoded);
	}
}
