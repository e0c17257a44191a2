/*
 * Checks a Scheme and throws ValidationException at the first rule it fails, testing the name
 * before the display name, so a later problem stays hidden until the earlier one passes.
 */
package com.soltevo.wfa.finders.model.scheme;

import com.soltevo.wfa.common.StringUtils;
import com.soltevo.wfa.common.entity.BaseEntityValidator;
import com.soltevo.wfa.common.validation.ValidationException;

public class SchemeValidator implements BaseEntityValidator<Scheme> {

    @Override
    public void validate(Scheme scheme) {
        if (!StringUtils.isValidSchemeName(scheme.getName())) {
            throw new ValidationException("Scheme name can contain only letters, digits and underscores. " +
                "Reserved database names are not allowed.");
        }
        // Commons-lang isEmpty treats both null and "" as empty, but a display name of only spaces
        // still passes.
        if (org.apache.commons.lang.StringUtils.isEmpty(scheme.getPrettyName())) {
            throw new ValidationException("Scheme display name must not be empty.");
        }
    }
}
