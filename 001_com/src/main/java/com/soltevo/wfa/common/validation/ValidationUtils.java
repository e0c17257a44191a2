/*
 * Compares two sets and, when they differ, throws a ValidationException that lists what is missing
 * on each side.
 */
package com.soltevo.wfa.common.validation;

import java.util.HashSet;
import java.util.Set;

public class ValidationUtils {

	public static<T> void validateSetEquals(String message, Set<T> expected, Set<T> actual) {
		// The differences are computed on copies, so neither argument is changed. For example,
		// expected {a,b} and actual {b,c} report [a] as not found and [c] as not expected.
		Set<T> expectedNotActual = new HashSet<T>(expected);
		expectedNotActual.removeAll(actual);
		Set<T> actualNotExpected = new HashSet<T>(actual);
		actualNotExpected.removeAll(expected);
		
		if (expectedNotActual.isEmpty() && actualNotExpected.isEmpty()) {
			return;
		}

		throw new ValidationException(message
				+ "\n\tExpected not found: " + expectedNotActual
				+ "\n\tActual not expected: " + actualNotExpected);
	}
	
}
