/*
 * Exposes a GET endpoint under /configurations that runs configuration validation and reports only
 * the failing items. The constructor fills the EJB field through SessionUtil, then validate()
 * takes every item from the facade, filters out the valid ones, and converts the rest into
 * ValidationRepresentation objects for XML or JSON.
 */
package com.soltevo.wfa.rs.configuration;

import com.soltevo.wfa.common.ArrayToListConverter;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.rs.configuration.model.ValidationRepresentation;
import com.soltevo.wfa.ui.ValidationFacade;
import com.soltevo.wfa.ui.domain.validation.ValidationItem;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Api(value = "ConfigurationResource", hidden = true, description = "Operations about WFA configurations")
@Path("/configurations")
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
public class ConfigurationResource {
    // Set by the injectDependencies call in the constructor; validate() dereferences it on every
    // request.
    @EJB
    private ValidationFacade validationFacade;

    public ConfigurationResource() {
        SessionUtil.injectDependencies(this);
    }

    /**
     * Validates the WFA configurations through the validation facade.
     *
     * @return It return <code>null</code> in case of valid configurations. in case of invalid configurations
     * it returns the list of invalid items
     */
    @GET
    @RolesAllowed("admin")
    @Path("/validate")
    @ApiOperation(value = "Validates the WFA configurations",
            notes = "In case of validation failure it returns the list of validation items for invalid objects" +
            " otherwise returns no content", response = ValidationRepresentation.class)
    public List<ValidationRepresentation> validate() {
        List<ValidationItem> validationItems = validationFacade.validateConfiguration();

        // Keeps only items whose isValid() is false, so an empty or all-valid result from the
        // facade leads to the null return below.
        List<ValidationItem> invalidItems = new ArrayList<ValidationItem>();
        for (ValidationItem validationItem: validationItems) {
            if (!validationItem.isValid()) {
                invalidItems.add(validationItem);
            }
        }

        if (invalidItems.isEmpty()) {
            // Null signals success; per the API notes the client gets no content rather than an
            // empty list.
            return null;
        } else {
            // Passes the failing items as an array sized exactly to their count, together with the
            // target class, and returns the converter's list.
            return new ArrayToListConverter().convert(
                    invalidItems.toArray(new ValidationItem[invalidItems.size()]), ValidationRepresentation.class);
        }
    }
}
