/*
 * Adapts Finder's own validate() to the BaseEntityValidator interface.
 */
package com.soltevo.wfa.finders.model.finder;

import com.soltevo.wfa.common.entity.BaseEntityValidator;

public class FinderValidator implements BaseEntityValidator<Finder> {

    @Override
    public void validate(Finder finder) {
        finder.validate();
    }

}
