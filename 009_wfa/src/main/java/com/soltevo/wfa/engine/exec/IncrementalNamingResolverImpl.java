package com.soltevo.wfa.engine.exec;

import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.engine.context.ContextException;
import com.soltevo.wfa.engine.context.ContextUtils;
import com.soltevo.wfa.engine.context.ValueNotSetException;
import com.soltevo.wfa.engine.workflow.simple.DefineObjectPropertyValue;
import com.soltevo.wfa.engine.workflow.simple.IncrementalNamingPolicy;
import com.soltevo.wfa.engine.workflow.simple.IncrementalNamingValue;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of incremental naming service.
 */
@Stateless
public class IncrementalNamingResolverImpl implements IncrementalNamingResolver {

  @EJB
  ResourceSelectorEvaluator resourceSelectorEvaluator;

  /**
   * The value must be an IncrementalNamingValue; the cast fails for any other
   * DefineObjectPropertyValue.
   */
  @Override
  public String resolve(DefineObjectPropertyValue definePropertyValue,
                        PlanningContext planningContext) {
    IncrementalNamingPolicy incrementalNamingPolicy =
        ((IncrementalNamingValue) definePropertyValue).getIncrementalNamingPolicy();
    String propertyName = definePropertyValue.getDictionaryEntryProperty().getName();

    Map<String, String> finderResults =
        resourceSelectorEvaluator.executeResourceSelector(incrementalNamingPolicy
            .getResourceSelector(), planningContext, propertyName);

    // With no match, ifNotFound is returned as stored. It is not resolved or quoted as the other
    // results are.
    if (finderResults.isEmpty()) {
      //last object not found therefore return custom name
      return incrementalNamingPolicy.getIfNotFound();
    }

    DictionaryEntry dictionaryEntry = incrementalNamingPolicy.getResourceSelector()
        .getDictionaryEntry();
    // For example, the entry "Volume" gives "last_volume". It is registered so the attribute
    // lookup below and the ifFound expression can refer to it.
    String varName = "last_".concat(dictionaryEntry.getName().toLowerCase());

    planningContext.context.register(varName, ContextUtils.wrapAttributeValues(finderResults),
        dictionaryEntry,
        false);
    try {
      String foundValue = planningContext.context
          .resolve(varName + "." + incrementalNamingPolicy.getAttributeName());
      String result = null;
      switch (incrementalNamingPolicy.getType()) {
        case AUTO:
          result = autoIncrement(foundValue, incrementalNamingPolicy, planningContext);
          break;
        case CUSTOM:
          result = customIncrement(incrementalNamingPolicy, planningContext);
          break;
        default:
          throw new UnsupportedOperationException(
              "Unknown Increment Naming type '" + incrementalNamingPolicy.getType() + "'");
      }
      return result;
    } catch (ContextException e) {
      handleResolvingFailure(propertyName, e);
      // handleResolvingFailure always throws, so this return is never reached.
      return null;
    } finally {
      // This runs whether or not an exception was thrown, so varName does not stay registered in
      // the context.
      planningContext.context.unregister(varName);
    }
  }

  /**
   * Resolve the ifFound custom string and enclose it in single quotes in order to treat the
   * content as a string.
   *
   * @param incrementalNamingPolicy - contains data needed for calculating the proper increment
   * @param planningContext - context to resolve the parameter variables
   *
   * @return A string value enclosed in single quotes
   */
  private String customIncrement(IncrementalNamingPolicy incrementalNamingPolicy,
      PlanningContext planningContext) {
    // The found value is not used. ifFound is resolved against the context, where last_<entry> is
    // still registered, and then quoted as a string.
    return "'" + planningContext.context.resolve(incrementalNamingPolicy
        .getIfFound()) + "'";
  }

  /**
   * Increment the number in the found value. If the found value is a number, it is incremented
   * directly. Otherwise the trailing number (before the optional suffix) is incremented, keeping
   * its zero padding; if there is no such number, the increment is appended.
   *
   * @param foundValue - the matching value found using resource section
   * @param incrementalNamingPolicy - contains data needed for calculating the proper increment
   * @param planningContext - context to resolve the parameter variables
   *
   * @return the incremented number, or a string value enclosed in single quotes
   */
  private String autoIncrement(String foundValue,
                               IncrementalNamingPolicy incrementalNamingPolicy,
                               PlanningContext planningContext) {

    Integer incrementBy = calculateIncrementedBy(incrementalNamingPolicy, planningContext);

    // A value of digits only is returned unquoted, so it is treated as a number. For example, "41"
    // with increment 2 gives "43".
    if (StringUtils.isNumeric(foundValue)) {
      return String.valueOf(Long.parseLong(foundValue) + incrementBy);
    }

    String suffix = null;
    if (hasSuffix(incrementalNamingPolicy)) {
      suffix = planningContext.context.resolve(incrementalNamingPolicy.getSuffix());
    }

    Pattern pattern;
    if (suffix != null) {
      // The suffix is quoted so regex characters in it match literally. The prefix must end in a
      // non-digit, so group 2 takes the whole digit run. For example, "vol_009_data" with suffix
      // "_data" gives prefix "vol_" and number "009".
      pattern = Pattern.compile("(^.*[^0-9])([0-9]+)(".concat(Pattern.quote(suffix)).concat(")"));
    } else {
      pattern = Pattern.compile("(^.*[^0-9])([0-9]+)");
    }

    Matcher matcher = pattern.matcher(foundValue);
    // There is no match when the value has no digits before the suffix or end, or when the digits
    // start the value, as in "42_x".
    if (!matcher.matches()) {
      // no number found before the suffix (or at the end of the value)
      if (suffix != null) {
        if (!foundValue.endsWith(suffix)) {
          StringBuilder sb = new StringBuilder();
          sb.append("Invalid value specified for incremental naming. The value '");
          sb.append(foundValue);
          sb.append("' for attribute '");
          sb.append(incrementalNamingPolicy.getAttributeName());
          sb.append("' must end with the suffix '");
          sb.append(suffix);
          sb.append("'.");
          throw new WfaException(sb.toString());
        }

        // foundValue ends with the suffix; insert the increment before it
        String prefix = foundValue.substring(0, foundValue.lastIndexOf(suffix));
        return "'" + prefix + incrementBy + suffix + "'";

      } else {

        // did not find a number. Just append the increment without padding
        return "'" + foundValue + incrementBy + "'";
      }
    }

    String prefix = matcher.group(1);
    String number = matcher.group(2);
    int numLen = number.length();

    // do increment
    String incNum = String.valueOf(Integer.parseInt(number) + incrementBy);
    int incLen = incNum.length();

    // pad the incremented number with leading 0s -- note that number of 0s does not increase
    // as the number increases in len (i.e. string 009 -> 010 -> 011 ...)
    StringBuilder sb = new StringBuilder();
    // Padding only keeps the original width: "009" + 1 gives "010", while "99" + 1 gives "100" and
    // the width grows.
    for (int ind = 0; ind < numLen - incLen; ind++) {
      sb.append('0');
    }

    String pad = sb.toString();
    if (suffix != null) {
      return "'" + prefix + pad + incNum + suffix + "'";
    }

    return "'" + prefix + pad + incNum + "'";
  }

  private boolean hasSuffix(IncrementalNamingPolicy incrementalNamingPolicy) {
    return (incrementalNamingPolicy.getSuffix() != null
        && !incrementalNamingPolicy.getSuffix().isEmpty());
  }

  /**
   * Parse the Increment by property and return a positive number
   *
   * @param incrementalNamingPolicy {@link IncrementalNamingPolicy}
   * @param planningContext         {@link PlanningContext}
   * @return Integer
   */
  private Integer calculateIncrementedBy(IncrementalNamingPolicy incrementalNamingPolicy,
                                         PlanningContext planningContext) {
    String resolved = planningContext.context.resolve(incrementalNamingPolicy.getIncrementBy());
    // Zero and anything with a sign or other non-digit are rejected, so the result is at least 1.
    if (StringUtils.isNumeric(resolved)
        && Integer.parseInt(resolved) != 0) {
      return new Integer(resolved);
    }
    throw new WfaException("Increment By was not resolved to a positive number:"
        + incrementalNamingPolicy.getIncrementBy());
  }

  /**
   * Rethrow an encapsulated ValueNotSetException, or else throw a PlannerException with the
   * ContextException as cause.
   *
   * @param propertyName the property name of the failed argument
   * @param e            The ContextException
   */
  private void handleResolvingFailure(String propertyName, ContextException e) {
    // A wrapped ValueNotSetException is rethrown as is, so callers still see that a value was
    // missing. Any other failure becomes a PlannerException named after the property.
    ValueNotSetException valueNotSetException = (ValueNotSetException)
        ExceptionUtils.getEncapsulatedException(e, new Class[]{ValueNotSetException.class});
    if (valueNotSetException != null) {
      throw valueNotSetException;
    }
    PlannerException plannerException = new PlannerException(e.getMessage(), e);
    plannerException.setFailedArgumentName(propertyName);
    throw plannerException;
  }

}
