/*
 * Builds a password checker from a policy string and reports any violations as one readable
 * message. During construction, the policy from the password.policy system property (or the
 * built-in default) is split into a map from rule name to arguments. That map is turned into rules
 * from the vt-middleware password library, with the per-character-type rules grouped into one
 * CharacterCharacteristicsRule that requires all of them. validate throws
 * PasswordValidationException listing every failed rule. getPasswordPoliciesString lists the
 * criteria by validating an empty password, which fails every enabled rule except the whitespace
 * one. Rule messages come from validation-messages.properties on the classpath and are reworded by
 * processMessage.
 */
package com.soltevo.wfa.validator;

import edu.vt.middleware.password.CharacterCharacteristicsRule;
import edu.vt.middleware.password.DigitCharacterRule;
import edu.vt.middleware.password.LengthRule;
import edu.vt.middleware.password.LowercaseCharacterRule;
import edu.vt.middleware.password.MessageResolver;
import edu.vt.middleware.password.NonAlphanumericCharacterRule;
import edu.vt.middleware.password.Password;
import edu.vt.middleware.password.PasswordData;
import edu.vt.middleware.password.Rule;
import edu.vt.middleware.password.RuleResult;
import edu.vt.middleware.password.UppercaseCharacterRule;
import edu.vt.middleware.password.WhitespaceRule;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Ready to use Password Validator class for WFA password validation for password policies.
 */
public class PasswordValidator {

	private static Logger logger = Logger.getLogger(PasswordValidator.class);

    private static final String PASSWORD_POLICY_STRING = "password.policy";

    /**
     * With this default, a password needs at least 8 characters and at least one each of special,
     * digit, lowercase and uppercase characters. whitespaceChar=false switches the no-whitespace
     * rule on.
     */
    private static final String DEFUALT_PASSOWRD_POLICY = "minLength=true,8;specialChar=true,1;digitalChar=true,1;lowercaseChar=true,1;uppercaseChar=true,1;whitespaceChar=false";

    /**
     * The message texts for each rule, read once while the library validator is being built.
     */
    private static final String MESSAGE_PROPERTIES_FILE_PATH = "/validation-messages.properties";

    private static final String MINIMUM_LENGTH_RULE = "minLength";

    private static final String NON_ALPHANUMERIC_RULE = "specialChar";

    private static final String DIGITAL_CHARACTER_RULE = "digitalChar";

    private static final String LOWERCASE_CHARACTER_RULE = "lowercaseChar";

    private static final String UPPERCASE_CHARACTER_RULE = "uppercaseChar";

    private static final String WHITESPACE_RULE = "whitespaceChar";

    /**
     * This initializer sets isWhitesSpaceRuleEnabled as a side effect via
     * createPasswordPolicyList. The field below has no initializer of its own, so the value set
     * here is kept. The policy is read only now, so later changes to the system property don't
     * affect this instance.
     */
    private edu.vt.middleware.password.PasswordValidator passwordValidator = getValidator();
    private boolean isWhitesSpaceRuleEnabled;


    private static String getPasswordPolicy() {
        // The system property, when set, replaces the default policy completely; it isn't merged
        // with the default.
        return System.getProperty(PASSWORD_POLICY_STRING,DEFUALT_PASSOWRD_POLICY);
    }

    /**
     * Validates the given password.
     * @param password to be validated.
     */
    public void validate(String password){
    	// A null password is rejected with the same exception type as a policy failure, so callers
    	// handle both cases the same way.
    	if(password == null) {
    		throw new PasswordValidationException("Entered password value is null.");
    	}
    	PasswordData passwordData = new PasswordData(new Password(password));
	    logger.debug("Validating the password.");
	    StringBuilder validationErrorMessage = new StringBuilder("The password you have entered does not meet " +
	    		"the following criteria:");
	    // Every failed rule adds one line after the heading. Any message that processMessage turns
	    // into an empty string still adds its line break, which leaves a blank line.
	    RuleResult result = passwordValidator.validate(passwordData);
	    if (!result.isValid()) {
	    	for(String msg: passwordValidator.getMessages(result)) {
	    		validationErrorMessage.append("\n").append(processMessage(msg));
	    	}
	    	throw new PasswordValidationException(validationErrorMessage.toString());
	    }
	    logger.debug("Password is valid");
	}

    /**
     * Parses a policy string of the form "rule=arguments;rule=arguments" into a map of rule name to arguments.
     */
    protected Map<String,String> createPasswordPolicyDefinitionMap(String passwordPolicy) {
        // Example: "minLength=true,8;whitespaceChar=false" gives {minLength="true,8",
        // whitespaceChar="false"}. If a key appears twice, its later entry replaces the earlier
        // one. A null policy yields an empty map and therefore no rules.
        Map<String, String> passwordPolicyDefinitionMap = new HashMap<String, String>();
        if(passwordPolicy != null) {
            String[] definedPolicies = passwordPolicy.split(";");
            if(definedPolicies != null && definedPolicies.length > 0) {
                for(String definedPolicy :definedPolicies) {
                    String[] policy = definedPolicy.split("=");
                    passwordPolicyDefinitionMap.put(policy[0],policy[1]);
                }
            }
            logger.debug("Password policy definition map:" + passwordPolicyDefinitionMap);
        }
        return passwordPolicyDefinitionMap;
    }

    /**
     * Creates the rule list according to the passwordPolicyDefinitionMap.
     * Below are the list of password policy rules processed-
     * 1. Minimum length
     * 2. Whitespace not allowed
     * 3. Non-alphanumeric character
     * 4. Digital character
     * 5. Lowercase character
     * 6. Uppercase character
     *
     * @param passwordPolicyDefinitionMap that is used to define rule list.
     * @return list of password policy rules
     */
    protected List<Rule> createPasswordPolicyList(Map<String, String> passwordPolicyDefinitionMap) {
        // Length and whitespace rules go straight into the list, while each enabled character-type
        // rule goes into one shared characteristics rule. The list follows HashMap order rather
        // than the policy's order, and the same goes for the failure messages. With the default
        // policy the list holds a length rule with minimum 8, a whitespace rule, and a
        // characteristics rule with four sub-rules.
        List<Rule> passwordPolicyList = new ArrayList<Rule>();
        if(passwordPolicyDefinitionMap != null) {
            CharacterCharacteristicsRule charRule = new CharacterCharacteristicsRule();
            int numberOfCharacteristics = 0;
            for(Map.Entry entry:passwordPolicyDefinitionMap.entrySet()) {
                String rule = entry.getKey().toString();
                if(rule != null && entry.getValue() != null) {
                    // The first argument switches the rule on or off and the optional second sets
                    // a count; without a count, the library rule keeps its own default. A count
                    // that isn't numeric makes Integer.parseInt throw NumberFormatException, which
                    // escapes the constructor.
                    String[] arguments = entry.getValue().toString().split(",");
                    // if the specified rule arguments is null/empty
                    // then it is not defined and thus not applicable.
                    if(arguments != null && arguments.length > 0) {
                        switch (rule) {
                            case MINIMUM_LENGTH_RULE:{
                                // The on/off switch ignores case, so "TRUE" counts as on; any
                                // value other than true leaves the rule out.
                                if(arguments[0].equalsIgnoreCase("true")) {
                                    LengthRule lengthRule = new LengthRule();
                                    if(arguments.length > 1 && arguments[1] != null) {
                                        Integer minLength = Integer.parseInt(arguments[1]);
                                        lengthRule.setMinimumLength(minLength);
                                    }
                                    logger.debug("Adding Length rule:" + rule);
                                    passwordPolicyList.add(lengthRule);
                                }
                                break;
                            }
                            case NON_ALPHANUMERIC_RULE :{
                                if(arguments[0].equalsIgnoreCase("true")) {
                                    NonAlphanumericCharacterRule nonAlphanumericCharacterRule = new NonAlphanumericCharacterRule();
                                    if(arguments.length > 1 && arguments[1] != null) {
                                        Integer numberOfChars = Integer.parseInt(arguments[1]);
                                        nonAlphanumericCharacterRule.setNumberOfCharacters(numberOfChars);
                                    }
                                    charRule.getRules().add(nonAlphanumericCharacterRule);
                                    logger.debug("Adding non-alphaumeric character rule:" + rule);
                                    numberOfCharacteristics++;
                                }
                                break;
                            }
                            case DIGITAL_CHARACTER_RULE :{
                                if(arguments[0].equalsIgnoreCase("true")) {
                                    DigitCharacterRule digitCharacterRule = new DigitCharacterRule();
                                    if(arguments.length > 1 && arguments[1] != null) {
                                        Integer numberOfChars = Integer.parseInt(arguments[1]);
                                        digitCharacterRule.setNumberOfCharacters(numberOfChars);
                                    }
                                    charRule.getRules().add(digitCharacterRule);
                                    logger.debug("Adding digital character rule:" + rule);
                                    numberOfCharacteristics++;
                                }
                                break;
                            }
                            case LOWERCASE_CHARACTER_RULE :{
                                if(arguments[0].equalsIgnoreCase("true")) {
                                    LowercaseCharacterRule lowercaseCharacterRule = new LowercaseCharacterRule();
                                    if(arguments.length > 1 && arguments[1] != null) {
                                        Integer numberOfChars = Integer.parseInt(arguments[1]);
                                        lowercaseCharacterRule.setNumberOfCharacters(numberOfChars);
                                    }
                                    charRule.getRules().add(lowercaseCharacterRule);
                                    logger.debug("Adding lowercase character rule:" + rule);
                                    numberOfCharacteristics++;
                                }
                                break;
                            }
                            case UPPERCASE_CHARACTER_RULE :{
                                if(arguments[0].equalsIgnoreCase("true")) {
                                    UppercaseCharacterRule uppercaseCharacterRule = new UppercaseCharacterRule();
                                    if(arguments.length > 1 && arguments[1] != null) {
                                        Integer numberOfChars = Integer.parseInt(arguments[1]);
                                        uppercaseCharacterRule.setNumberOfCharacters(numberOfChars);
                                    }
                                    charRule.getRules().add(uppercaseCharacterRule);
                                    logger.debug("Adding uppercase-character rule:" + rule);
                                    numberOfCharacteristics++;
                                }
                                break;
                            }
                            case WHITESPACE_RULE :{
                                WhitespaceRule whitespaceRule = new WhitespaceRule();
                                // The switch works the other way round here: the rule is added,
                                // and whitespace forbidden, only for "false". The flag tells
                                // getPasswordPoliciesString to state the criterion itself, because
                                // an empty password never breaks this rule.
                                if(arguments[0].equalsIgnoreCase("false")) {
                                    logger.debug("Adding white-space rule:" + rule);
                                    passwordPolicyList.add(whitespaceRule);
                                    isWhitesSpaceRuleEnabled = true;
                                }
                                break;
                            }
                            default :
                            {
                                // Unknown rule names are only logged, so a misspelled key silently
                                // drops that rule.
                                logger.debug("Undefined policy." + rule);
                            }
                        }
                    }
                }
            }
            // The required count equals the number of sub-rules, so a password has to meet all of
            // them. With none enabled, no characteristics rule is added.
            if(numberOfCharacteristics > 0) {
                charRule.setNumberOfCharacteristics(numberOfCharacteristics);
                passwordPolicyList.add(charRule);
            }
            logger.debug("Password policy list is created:" + passwordPolicyList);
        }
        return passwordPolicyList;
    }

    /**
     * Fetch the predefined validation-messages.properties as message resolver to be sent
     * to password validator.
     * <p/>
     * The file has predefined validation errors for each validation rules.
     *
     * @return password validator
     */
    private edu.vt.middleware.password.PasswordValidator getValidator() {
        Properties properties = new Properties();
        InputStream input = null;
        try {
            // An IOException while reading is only logged, so the validator is still built, just
            // with whatever properties were loaded before the failure.
            input = PasswordValidator.class.getResourceAsStream(MESSAGE_PROPERTIES_FILE_PATH);
            properties.load(input);
        } catch (IOException e) {
            logger.debug(e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                	logger.debug(e.getMessage());
                }
            }
        }
        MessageResolver resolver = new MessageResolver(properties);
        // Reads the policy, parses it into a map, builds the rule list and wraps it with the
        // message resolver into the library validator.
        return new edu.vt.middleware.password.PasswordValidator(resolver, createPasswordPolicyList(
                createPasswordPolicyDefinitionMap(getPasswordPolicy())));
    }

    /**
     * Method to update messages
     *
     * @param message message to be processed.
     * @return formatted message
     */
    private String processMessage(String message) {
        // Null messages pass through unchanged. A message containing "are required" becomes empty,
        // so only the individual character-type failures remain. The two replacements change only
        // the wording shown to users, for example "digit" becomes "numeric".
        if (message != null) {
            if (message.contains("are required")) {
                return "";
            }
            if (message.contains("non-alphanumeric character")) {
                message = message.replace("non-alphanumeric character", "special character(!@#$%&*())");
            }
            if (message.contains("digit")) {
                message = message.replace("digit", "numeric");
            }
        }
        return message;
    }

    public String getPasswordPoliciesString() {
        // Using an empty password makes the failure messages work as the list of criteria. The
        // result is empty when no rule fails, for example when the policy enables none.
        PasswordData passwordData = new PasswordData(new Password(""));
        StringBuilder policiesString = new StringBuilder("Password must meet the following criteria:");
        RuleResult result = passwordValidator.validate(passwordData);
        if (!result.isValid()) {
            for(String msg: passwordValidator.getMessages(result)) {
                policiesString.append("\n").append(processMessage(msg));
            }
            if(isWhitesSpaceRuleEnabled) {
                // Appended straight after the last message, because an empty password passes the
                // whitespace rule and so no message for it appears.
                policiesString.append("Must not contain spaces.");
            }
            return policiesString.toString();
        }
        return "";
    }
}
