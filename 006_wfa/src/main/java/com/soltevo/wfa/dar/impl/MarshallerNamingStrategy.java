/*
 * Builds the XML file name under which an entity is marshalled. A pack always gets the fixed
 * pack-info name, and any other entity gets its class name and UUID with reserved characters
 * replaced.
 */
package com.soltevo.wfa.dar.impl;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.packs.Pack;

import java.util.regex.Pattern;

public class MarshallerNamingStrategy {

	protected static final String UNDERSCORE = "_";
	public static final String XML_FILE_SUFFIX = ".xml";
	public static final String PACK_INFO_FILE_NAME = "pack-info";

	private static final Pattern RESERVED_CHARACTERS_PATTERN = Pattern.compile("[^a-zA-Z0-9_ ]");

	public String generateXMLFileName(BaseEntity entity) {
		if (entity instanceof Pack) {
			return PACK_INFO_FILE_NAME + XML_FILE_SUFFIX;
		}

		String fileName = entity.getClass().getSimpleName() + UNDERSCORE;

		fileName += entity.getUuid();

		// Replacement runs before the suffix is appended so the dot in .xml survives; for example
		// a Finder with uuid a-b gives Finder_a_b.xml.
		fileName = replaceReservedCharacters(fileName);
		fileName = fileName + XML_FILE_SUFFIX;
		return fileName;
	}

	private String replaceReservedCharacters(final String dirName) {
		return RESERVED_CHARACTERS_PATTERN.matcher(dirName).replaceAll(UNDERSCORE);
	}
}
