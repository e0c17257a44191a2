/*
 * Turns WFA exceptions into GraniteDS ServiceException objects. The error code comes from a table
 * keyed by exact class, or else from the class name, and the message and detail are shortened to
 * at most ten lines.
 */
package com.soltevo.wfa.ui.graniteds.converter.exception;

import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.license.LicenseException;

import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.granite.messaging.service.ExceptionConverter;
import org.granite.messaging.service.ServiceException;

public class WfaExceptionConverter implements ExceptionConverter {

    public static final String ERROR_CODE_WFA_LICENSE = "WFA.License";
    public static final String ERROR_CODE_WFA_GENERAL = "WFA.General";

    private static final Pattern EXCEPTION_PATTERN = Pattern.compile("(.*)Exception");

    /**
     * Lookups are by exact class, so subclasses miss here and fall back to name-based codes.
     */
    private Map<Class<? extends Throwable>, String> errorCodes = new HashMap<Class<? extends Throwable>, String>();

    public WfaExceptionConverter() {
	errorCodes.put(LicenseException.class, ERROR_CODE_WFA_LICENSE);
	errorCodes.put(WfaException.class, ERROR_CODE_WFA_GENERAL);
    }

    @Override
    public boolean accepts(Throwable t, Throwable rootCause) {
	// A WfaException subclass with no entry is still accepted and gets its code from its name.
	return errorCodes.containsKey(t.getClass()) || (WfaException.class.isAssignableFrom(t.getClass()));
    }

    @Override
    public ServiceException convert(Throwable t, String detail, Map<String, Object> extendedData) {
	// The cause handed on is t's own cause, not t, and the caller's extended data is copied in.
	ServiceException e = new ServiceException(calcErrorCode(t), trimMessage(t.getMessage(), 10), trimMessage(detail, 10), t.getCause());
	e.getExtendedData().putAll(extendedData);
	return e;
    }

    //Cut the String to NumOfLines and per each line to 500 chars
    protected String trimMessage(String msg, int numOfLines) {
	if (msg != null) {
	    Scanner scanner = new Scanner(msg); 
	    StringBuilder sb = new StringBuilder();
	    // Blank lines still use up a slot but are dropped. A long line becomes 497 chars plus
	    // "..." (500), and a 12-line message with limit 10 ends its tenth line with "...".
	    for (int i = 0; (i < numOfLines) && (scanner.hasNextLine()); ++i) {
		String line = scanner.nextLine().trim();
		if (!line.isEmpty()) {
		    if (line.length() > 500) {
			line = line.substring(0, 497) + "...";
		    }else if ((i + 1 == numOfLines)&&(scanner.hasNextLine())) {
			line += "...";
		    }
		    sb.append(line).append("\n");
		}
	    }
	    // This strips the trailing newline, so an all-blank message gives "" while null input
	    // returns null.
	    if (sb.length() > 1) {
		sb.deleteCharAt(sb.length() - 1);
	    }
	    return sb.toString();
	}
	return null;
    }

    protected String calcErrorCode(Throwable t) {
	String code = errorCodes.get(t.getClass());
	if (code == null) {
	    // Derive the code from the class name, e.g. FooException -> WFA.Foo
	    Matcher m = EXCEPTION_PATTERN.matcher(t.getClass().getSimpleName());
	    // The whole simple name must end in Exception, so FooError yields a null code, and the
	    // greedy group turns BarExceptionException into WFA.BarException.
	    if (m.matches()) {
		code = "WFA." + m.group(1);
	    }
	}
	return code;
    }

}
