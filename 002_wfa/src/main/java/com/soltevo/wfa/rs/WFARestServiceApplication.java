/*
 * Supplies the JAX-RS runtime with the classes it should instantiate for the REST API. The
 * constructor fills one name-sorted set with endpoint classes, validation and mapping classes, and
 * the Swagger listing classes, and getClasses hands that same set back. Order comes from the
 * nested comparator, which sorts by fully qualified class name, so the order of the add calls has
 * no effect on iteration order. All registration happens once per instance, in the constructor,
 * before the runtime can call getClasses.
 */
package com.soltevo.wfa.rs;

import com.soltevo.wfa.rs.backup.BackupResource;
import com.soltevo.wfa.rs.backup.DarResource;
import com.soltevo.wfa.rs.cachequery.CacheQueryResource;
import com.soltevo.wfa.rs.category.CategoryResource;
import com.soltevo.wfa.rs.configuration.ConfigurationResource;
import com.soltevo.wfa.rs.credential.CredentialsResource;
import com.soltevo.wfa.rs.datasource.DataSourceResource;
import com.soltevo.wfa.rs.datasource.DataSourceTypeResource;
import com.soltevo.wfa.rs.execution.ApiExecutionResource;
import com.soltevo.wfa.rs.execution.CommandExecutionResource;
import com.soltevo.wfa.rs.execution.JobExecutionResource;
import com.soltevo.wfa.rs.execution.ScriptExecutionResource;
import com.soltevo.wfa.rs.finder.FilterResource;
import com.soltevo.wfa.rs.finder.FinderResource;
import com.soltevo.wfa.rs.function.FunctionResource;
import com.soltevo.wfa.rs.hidden.command.CommandDefinitionResource;
import com.soltevo.wfa.rs.hidden.dictionary.DictionaryEntryResource;
import com.soltevo.wfa.rs.hidden.scheme.SchemeResource;
import com.soltevo.wfa.rs.pack.PackResource;
import com.soltevo.wfa.rs.policy.PolicyResource;
import com.soltevo.wfa.rs.remotesystemtype.RemoteSystemTypeResource;
import com.soltevo.wfa.rs.reservation.ReservationResource;
import com.soltevo.wfa.rs.schedule.ScheduleResource;
import com.soltevo.wfa.rs.search.SearchResource;
import com.soltevo.wfa.rs.system.AsupResource;
import com.soltevo.wfa.rs.system.LdapResource;
import com.soltevo.wfa.rs.system.LicenseResource;
import com.soltevo.wfa.rs.system.SystemResource;
import com.soltevo.wfa.rs.system.platform.PlatformDetailsResource;
import com.soltevo.wfa.rs.user.LdapGroupResource;
import com.soltevo.wfa.rs.user.UserResource;
import com.soltevo.wfa.rs.validation.HibernateValidatorAdapter;
import com.soltevo.wfa.rs.validation.ValidatorContextResolver;
import com.soltevo.wfa.rs.validation.ViolationExceptionMapper;
import com.soltevo.wfa.rs.validation.WfaExceptionMapper;
import com.soltevo.wfa.rs.workflow.CustomWorkflowResource;
import com.soltevo.wfa.rs.workflow.WorkflowExecutionResource;
import com.soltevo.wfa.rs.workflow.WorkflowResource;

import io.swagger.jaxrs.listing.ApiListingResource;
import io.swagger.jaxrs.listing.SwaggerSerializers;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.core.Application;

/**
 * This class is used to register the REST services.
 *
 */
public class WFARestServiceApplication extends Application {
  
  // Set all resources in a sorted tree
  private Set<Class<?>> resourceClass = new TreeSet<Class<?>>(new ClassComparator());
  
  /**
   * Each add call inserts into the sorted set. Adding a class that is already present changes
   * nothing, because the comparator reports its name as equal, so a class registered twice leaves
   * one entry.
   */
  public WFARestServiceApplication() {
  	resourceClass.add(ApiExecutionResource.class);
  	resourceClass.add(AsupResource.class);
  	resourceClass.add(BackupResource.class);
  	resourceClass.add(CommandExecutionResource.class);
  	resourceClass.add(ConfigurationResource.class);
  	resourceClass.add(CredentialsResource.class);
  	resourceClass.add(CustomWorkflowResource.class);
  	resourceClass.add(DarResource.class);
  	resourceClass.add(DataSourceResource.class);
  	resourceClass.add(DataSourceTypeResource.class);
  	resourceClass.add(FilterResource.class);
  	resourceClass.add(FinderResource.class);
  	resourceClass.add(FunctionResource.class);
  	resourceClass.add(JobExecutionResource.class);
  	resourceClass.add(LdapGroupResource.class);
  	resourceClass.add(LdapResource.class);
  	resourceClass.add(RemoteSystemTypeResource.class);
  	resourceClass.add(ScheduleResource.class);
    resourceClass.add(ReservationResource.class);
    resourceClass.add(PackResource.class);
    resourceClass.add(PolicyResource.class);
  	resourceClass.add(ScriptExecutionResource.class);
  	resourceClass.add(SearchResource.class);
  	resourceClass.add(SystemResource.class);
  	resourceClass.add(UserResource.class);
  	resourceClass.add(WorkflowExecutionResource.class);
  	resourceClass.add(WorkflowResource.class);
    resourceClass.add(CategoryResource.class);
    // Fully qualified names are needed here because the hidden and public packages each hold a
    // class with the same simple name. Since the comparator compares full names,
    // com.soltevo.wfa.rs.hidden.scheme.SchemeResource and com.soltevo.wfa.rs.scheme.SchemeResource
    // both stay in the set.
    resourceClass.add(com.soltevo.wfa.rs.hidden.scheme.SchemeResource.class);
    resourceClass.add(com.soltevo.wfa.rs.hidden.command.CommandDefinitionResource.class);
    resourceClass.add(com.soltevo.wfa.rs.command.CommandDefinitionResource.class);
    resourceClass.add(CacheQueryResource.class);
    resourceClass.add(com.soltevo.wfa.rs.hidden.dictionary.DictionaryEntryResource.class);
    resourceClass.add(com.soltevo.wfa.rs.dictionary.DictionaryEntryResource.class);
    resourceClass.add(com.soltevo.wfa.rs.hidden.datasourcetype.DataSourceTypeResource.class);
    resourceClass.add(PlatformDetailsResource.class);
    resourceClass.add(LicenseResource.class);
    resourceClass.add(com.soltevo.wfa.rs.scheme.SchemeResource.class);
    resourceClass.add(com.soltevo.wfa.rs.system.ConfigurationResource.class);
    // From here on the set also carries validation and mapping classes. JAX-RS decides from each
    // class's annotations and interfaces whether it is a resource or a provider, so both kinds go
    // through the same set.
    resourceClass.add(HibernateValidatorAdapter.class);
    resourceClass.add(ValidatorContextResolver.class);
    resourceClass.add(WfaExceptionMapper.class);
    resourceClass.add(RestApplicationMapper.class);
    resourceClass.add(ApplicationExceptionMapper.class);
    resourceClass.add(ViolationExceptionMapper.class);
    // added for swagger
    resourceClass.add(ApiListingResource.class);
    resourceClass.add(SwaggerSerializers.class);
    resourceClass.add(NoBodyJAXBElementProvider.class);

  }
  
  @Override
  public Set<Class<?>> getClasses() {
    // Returns the field itself rather than a copy, so every call sees the same sorted set built by
    // the constructor.
    return resourceClass;
  }
  
  /**
   * Backs the TreeSet ordering, and a result of 0 is also what the set uses to treat two entries
   * as duplicates.
   */
  private static class ClassComparator implements Comparator<Class<?>> {

    @Override
    public int compare(Class o1, Class o2) {
      // Orders by Class.getName(), the fully qualified name, using String.compareTo. For example,
      // com.soltevo.wfa.rs.backup.BackupResource sorts before
      // com.soltevo.wfa.rs.backup.DarResource because B precedes D at the first differing
      // character.
      return o1.getName().compareTo(o2.getName());
    }

  }
}
