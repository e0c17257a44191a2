/*
 * Admin-only bean that checks stored configuration entities and reports one ValidationItem per
 * entity, whether it passed or failed. Commands, filters, finders, dictionary entries, functions
 * and schemes share a generic loop that pairs each DAO with its validator. Cache queries use a
 * separate loop with their own identifier format and a certification skip. A recorded failure does
 * not stop the loop, and results are appended in a fixed order.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.cache.crud.CacheQueryDao;
import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.cache.model.CacheQueryValidator;
import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.command.execution.impl.CommandDefinitionValidator;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.BaseEntityDao;
import com.soltevo.wfa.common.entity.BaseEntityValidator;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.engine.context.functions.FunctionValidator;
import com.soltevo.wfa.engine.context.functions.FunctionsDao;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.crud.FilterDao;
import com.soltevo.wfa.finders.crud.FinderDao;
import com.soltevo.wfa.finders.crud.SchemeDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryValidator;
import com.soltevo.wfa.finders.model.filter.FilterValidator;
import com.soltevo.wfa.finders.model.finder.FinderValidator;
import com.soltevo.wfa.finders.model.scheme.SchemeValidator;
import com.soltevo.wfa.ui.domain.validation.ValidationItem;
import com.soltevo.wfa.utils.ExceptionLoggingInterceptor;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;

@Stateless
@RolesAllowed("admin")
@Interceptors(ExceptionLoggingInterceptor.class)
public class ValidationFacadeImpl implements ValidationFacade {

    @EJB
    private CommandDao commandDao;

    @EJB
    private FilterDao filterDao;

    @EJB
    private FinderDao finderDao;

    @EJB
    private DictionaryDao dictionaryDao;

    @EJB
    private FunctionsDao functionsDao;

    @EJB
    private CacheQueryDao cacheQueryDao;

    @EJB
    private SchemeDao schemeDao;

    @Resource
    private SessionContext ctx;

    @Override
    public List<ValidationItem> validateConfiguration() {
        // The list order follows the calls below: the six entity kinds first, then cache queries
        // last.
        List<ValidationItem> validationItems = new ArrayList<ValidationItem>();
        validationItems.addAll(validate(commandDao, new CommandDefinitionValidator()));
        validationItems.addAll(validate(filterDao, new FilterValidator()));
        validationItems.addAll(validate(finderDao, new FinderValidator()));
        validationItems.addAll(validate(dictionaryDao, new DictionaryEntryValidator()));
        validationItems.addAll(validate(functionsDao, new FunctionValidator()));
        validationItems.addAll(validate(schemeDao, new SchemeValidator()));
        validationItems.addAll(validateCacheQueries());
        return validationItems;
    }

    /**
     * Generic over the entity type, so only a DAO and a validator of the same type can be paired.
     */
    private <T extends BaseEntity> List<ValidationItem> validate(BaseEntityDao<T> dao, BaseEntityValidator<T> validator) {
        List<ValidationItem> validationItems = new ArrayList<ValidationItem>();

        // A WfaException from the validator marks the entity invalid with its message. Any other
        // exception is not caught here and ends the whole validateConfiguration call.
        for (T baseEntity : dao.getAll()) {
            try {
                validator.validate(baseEntity);
                // Valid items carry an empty message alongside the display name, the DAO's
                // identifier string and the id.
                validationItems.add(new ValidationItem(true, baseEntity.getDisplayName(), dao.getIdentifiersAsString(baseEntity), "", baseEntity.getId()));
            } catch (WfaException e) {
                validationItems.add(new ValidationItem(false, baseEntity.getDisplayName(), dao.getIdentifiersAsString(baseEntity), e.getMessage(), baseEntity.getId()));
            }

        }
        return validationItems;
    }

    private List<ValidationItem> validateCacheQueries() {
        List<ValidationItem> validationItems = new ArrayList<ValidationItem>();

        // A single validator, built with a null argument, is reused for every cache query.
        CacheQueryValidator cacheQueryValidator = new CacheQueryValidator(null);
        for (CacheQuery cacheQuery : cacheQueryDao.getAll()) {
            try {
                // Queries certified as NETAPP skip validation but are still reported as valid.
                if (cacheQuery.getCertification() != Certification.NETAPP) {
                    cacheQueryValidator.validate(cacheQuery);
                }
                // The type column is DataProviderType's simple name, and the identifier is built
                // from the query name; for example, a query named vols gives [name=vols].
                validationItems.add(new ValidationItem(true, DataProviderType.class.getSimpleName(), "[name=" + cacheQuery.getName() + "]", "", cacheQuery.getId()));
            } catch (RuntimeException e) {
                validationItems.add(new ValidationItem(false, DataProviderType.class.getSimpleName(), "[name=" + cacheQuery.getName() + "]", e.getMessage(), cacheQuery
                        .getId()));
            }
        }
        return validationItems;
    }
}
