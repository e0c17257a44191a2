/*
 * Local business interface that runs a configuration check and returns its result items.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.ui.domain.validation.ValidationItem;

import java.util.List;

import javax.ejb.Local;

@Local
public interface ValidationFacade {

    public List<ValidationItem> validateConfiguration();

}
