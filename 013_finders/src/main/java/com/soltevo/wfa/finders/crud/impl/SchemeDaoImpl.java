/*
 * Manages schemes both as entities and as physical databases. Entity operations go through the
 * generic entity DAO and the wfa-finders entity manager. Dropping a database and reading
 * foreign-key metadata go through a raw DataSource wrapped in SqlShell. Saving a new scheme
 * enables it in the global configuration, and removal runs in a fixed order: disable the scheme
 * there, drop its database in a separate transaction, then delete the entity. Validation adds a
 * display-name uniqueness check after SchemeValidator.
 */
package com.soltevo.wfa.finders.crud.impl;

import com.soltevo.wfa.common.ExceptionUtils;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.entity.BaseEntityDaoImpl;
import com.soltevo.wfa.common.entity.visitor.BaseEntityVisitor;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.persistence.HibernateUtils;
import com.soltevo.wfa.common.validation.ValidationException;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.crud.SchemeDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.finders.model.scheme.SchemeValidator;
import com.soltevo.wfa.util.SqlShell;
import com.soltevo.wfa.util.SqlShellException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@Stateless
@SuppressWarnings("unchecked")
public class SchemeDaoImpl extends BaseEntityDaoImpl<Scheme> implements SchemeDao {

    @PersistenceContext(unitName = "wfa-finders")
    private EntityManager entityManager;

    @Resource
    private SessionContext ctx;

    @EJB
    private GlobalConfigDao globalConfigDao;

    @EJB
    private DictionaryDao dictionaryDao;

    /**
     * Raw connection source used by dropSchemeDatabase and getCrossConstraintsSchemaList for SQL
     * that does not go through the entity manager.
     */
    @Resource(mappedName = "java:/jboss-mysql-ds")
    private DataSource dataSource;

    private static Logger logger = Logger.getLogger(SchemeDaoImpl.class);
    /**
     * Lists schemas holding foreign keys that point into the given schema, excluding the schema
     * itself. Both placeholders receive the scheme name, which is compared exactly.
     */
    private static final String GET_FOREIGN_KEY_CONSTRAINTS_FOR_SCHEMA = "SELECT CONSTRAINT_SCHEMA\n"
            + "FROM\n"
            + "information_schema.REFERENTIAL_CONSTRAINTS\n"
            + "WHERE\n unique_constraint_schema = ? AND\n constraint_schema <> ?";

    public EntityManager getEntityManager() {
	return entityManager;
    }

    public SessionContext getSessionContext() {
	return ctx;
    }

    @Override
    public void validate(Scheme scheme) {
	SchemeValidator schemeValidator = new SchemeValidator();
	schemeValidator.validate(scheme);

	// Runs after SchemeValidator, so field-level validation errors surface before the
	// duplicate-name check queries the database.
	Scheme schemeBySamePrettyName = checkIfSchemeBySamePrettyNameExists(scheme);
	if (schemeBySamePrettyName != null) {
	    throw new ValidationException("A scheme with the display name \"" + scheme.getPrettyName()
		    + "\" already exists.");
	}
    }

    @Override
    public void removeById(int id) {
	    // Loads the scheme first because both later steps need its name. The drop is invoked
	    // through the session context's business object rather than directly, so the container
	    // applies its REQUIRES_NEW attribute. A failed drop is only logged there, so the entity
	    // removal still follows.
	    Scheme scheme = getById(id);
	    String databaseSchemeName = scheme.getName();
	    // Disable scheme in global configuration
	    this.globalConfigDao.disableScheme(databaseSchemeName);

	    // Drop database scheme
	    this.getSessionContext().getBusinessObject(SchemeDao.class).dropSchemeDatabase(scheme);

	    // Call the super's removeById method
	    super.removeById(id);
    }

    @Override
    public int save(Scheme scheme) {
	// this is a new scheme - it needs to be enabled
	if (scheme.getId() == 0) {
	    // An id of 0 marks a scheme not yet persisted. Only then is its name enabled in global
	    // configuration, and this happens before the base save runs.
	    this.globalConfigDao.enableScheme(scheme.getName());
	}

	if (StringUtils.isEmpty(scheme.getPrettyName())) {
	    // A null or empty display name falls back to the database name. For example, a scheme
	    // named "sales" with no pretty name is saved with pretty name "sales".
	    scheme.setPrettyName(scheme.getName());
	}

	return super.save(scheme);
    }

    /**
     * Retrieves all non-hidden schemes
     * 
     */
    public List<Scheme> getAll() {
	Query query = entityManager.createNamedQuery("QUERY_GET_ALL_SCHEMES_NON_HIDDEN", Scheme.class);
	return HibernateUtils.getResultListAndCast(query);
    }

    /**
     * Query to fetch all scheme names, except the one with the excluded uuid.
     * 
     */
    public List<String> getAllNames() {
	// JPQL query that leaves out the scheme with one fixed uuid and sorts the names ascending.
	Query query = entityManager
		.createQuery("SELECT sc.name FROM Scheme AS sc WHERE sc.uuid <> 'f9d4bed2-9601-4a55-86b0-f5ab91260400' ORDER BY sc.name ASC");
	return HibernateUtils.getResultListAndCast(query);
    }

    /**
     * checks whether another scheme has the same pretty name
     * 
     * QUERY_GET_SCHEME_BY_PRETTY_NAME - this query retrieves the schemes having display name as given name
     * 
     * @param scheme
     * @return the first matching scheme, or null if there is none
     */
    private Scheme checkIfSchemeBySamePrettyNameExists(Scheme scheme) {
	// Binds the candidate display name and the scheme's own id. Only the first match is returned,
	// and null when the list is empty.
	Query query = entityManager.createNamedQuery("QUERY_GET_SCHEME_BY_PRETTY_NAME")
		.setParameter("prettyName", scheme.getPrettyName()).setParameter("schemeId", scheme.getId());

	List<Scheme> schemes = HibernateUtils.getResultListAndCast(query);

	if (schemes.isEmpty()) {
	    return null;
	}

	return schemes.get(0);
    }

    @Override
    public void traverseAndVisit(int id, BaseEntityVisitor visitor) {
	// Visits the scheme through the base class, then each dictionary entry belonging to the scheme
	// through DictionaryDao with the same visitor.
	super.traverseAndVisit(id, visitor);
	Scheme scheme = getById(id);
	for (DictionaryEntry dictionaryEntry : dictionaryDao.getByScheme(scheme)) {
	    dictionaryDao.traverseAndVisit(dictionaryEntry.getId(), visitor);
	}
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void dropSchemeDatabase(Scheme schemeToDelete) {
    	// The name "playground" and any name that the common StringUtils reports as reserved
    	// return early, so those databases are never dropped.
    	String databaseSchemeName = schemeToDelete.getName();
    	// drop scheme
    	if ("playground".equals(databaseSchemeName) || com.soltevo.wfa.common.StringUtils.isReservedDatabaseName(databaseSchemeName)) {
    		return;
    	}

    	// Backticks in the name are doubled inside the quoted identifier, so a`b becomes `a``b`.
    	// The shell is closed by try-with-resources, and a SqlShellException is logged at info
    	// level with its root cause and not rethrown.
    	try (SqlShell localSqlShell = new SqlShell(dataSource, true)) {
    		// quote the identifier so the name cannot alter the statement
    		localSqlShell.execute("DROP DATABASE IF EXISTS `" + databaseSchemeName.replace("`", "``") + "`");
    	} catch (SqlShellException e) {
    		String rootCause = ExceptionUtils.getRootCauseMessage(e);
    		logger.info("Failed to drop database " + databaseSchemeName + " - " + rootCause);
    	}
    }

    /**
     * Method to get the list of cross Constraints for any scheme
     */
    @Override
    public Set<String> getCrossConstraintsSchemaList(Scheme schemeName){
        String databaseSchemeName = schemeName.getName();
        Set<String> crossSchemaList = new HashSet<>();
        // The connection and the statement are both closed by try-with-resources. The scheme name
        // is bound to both placeholders.
        try (SqlShell sqlShell = new SqlShell(dataSource, true);
                PreparedStatement ps = sqlShell.getConnection()
                .prepareStatement(GET_FOREIGN_KEY_CONSTRAINTS_FOR_SCHEMA)) {
            ps.setString(1, databaseSchemeName);
            ps.setString(2, databaseSchemeName);

            try (ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    // Each row holds one referencing schema name. The set collapses duplicates
                    // when one schema holds several such constraints.
                    String valueInRow = resultSet.getString(1);
                    crossSchemaList.add(valueInRow);
                }
            }
            return crossSchemaList;

        } catch (SQLException e){
            // A SQLException is logged and rethrown wrapped in WfaException, so callers get an
            // exception rather than a partial set.
            logger.error(String.format("Failed to fetch foreign schema constraints for schema: %s", databaseSchemeName),
                    e);
            throw new WfaException(String.format("Failed to fetch foreign schema constraints for schema: %s",
                    databaseSchemeName), e);
        }
    }
}
