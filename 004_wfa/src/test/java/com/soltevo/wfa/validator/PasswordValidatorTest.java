/*
 * Checks PasswordValidator under its default policy and under a policy read from the
 * password.policy system property. A failed validation throws PasswordValidationException whose
 * message names each rule that was not met, and getPasswordPoliciesString lists the rules in
 * force. Each test builds its validator after the property has been set or cleared.
 */
package com.soltevo.wfa.validator;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PasswordValidatorTest {

    /**
     * Removes the property after each test so that the other test, which expects the default
     * policy, does not see it.
     */
    @AfterEach
    void clearPolicy() {
        System.clearProperty("password.policy");
    }

    @Test
    void defaultPolicyNamesEachUnmetRule() {
        PasswordValidator validator = new PasswordValidator();
        // Secret#42 has 9 characters, an uppercase letter, digits, a special character and no
        // space.
        assertDoesNotThrow(() -> validator.validate("Secret#42"));

        // secret 4 breaks two rules at once, and the message lists both.
        String message = assertThrows(PasswordValidationException.class, () -> validator.validate("secret 4")).getMessage();
        assertTrue(message.contains("Must contain at least 1 uppercase character."), message);
        assertTrue(message.contains("Must not contain spaces."), message);
        message = assertThrows(PasswordValidationException.class, () -> validator.validate("Secret42")).getMessage();
        assertTrue(message.contains("Must contain at least 1 special character(!@#$%&*())."), message);
        // Se#4 has an uppercase letter, a digit and a special character, but only 4 characters,
        // fewer than 8.
        assertThrows(PasswordValidationException.class, () -> validator.validate("Se#4"));
        // Null is refused with the validation exception, not some other exception.
        assertThrows(PasswordValidationException.class, () -> validator.validate(null));

        String policies = validator.getPasswordPoliciesString();
        assertTrue(policies.contains("Must be at least 8 characters long."), policies);
        assertTrue(policies.contains("Must contain at least 1 numeric character."), policies);
    }

    @Test
    void policyFromSystemPropertyEnablesOnlyTheRulesSetTrue() {
        // Rules are separated by ';', each written as name=enabled followed by a count where one
        // is given.
        System.setProperty("password.policy", "minLength=true,4;specialChar=false,1;digitalChar=true,2;whitespaceChar=true");
        PasswordValidator validator = new PasswordValidator();
        // a b12 passes although it has a space and no uppercase or special character: 5 characters
        // meet the minimum of 4 and there are two digits.
        assertDoesNotThrow(() -> validator.validate("a b12"));
        // abc1 meets the length of 4 but has one digit, one short of the 2 required.
        String message = assertThrows(PasswordValidationException.class, () -> validator.validate("abc1")).getMessage();
        assertTrue(message.contains("Must contain at least 2 numeric character."), message);
    }
}
