/*
 * Serves GET /platform_details, which is hidden from the API docs and marked to be ignored in API
 * statistics. It reads the platform details entity from an EJB facade, maps it into the REST
 * model, and returns it as XML or JSON. The constructor passes each new instance to
 * SessionUtil.injectDependencies before any request is handled.
 */
package com.soltevo.wfa.rs.system.platform;

import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.rs.system.platform.model.PlatformDetails;
import com.soltevo.wfa.ui.PlatformDetailsFacade;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.links.AddLinks;

@Api(value = "PlatformDetailsResource", tags = "System:System",
        description = "Operations on Platform")
@Path("/platform_details")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@IgnoreApiStats
public class PlatformDetailsResource {
    @EJB
    private PlatformDetailsFacade platformDetailsFacade;

    public PlatformDetailsResource() {
        SessionUtil.injectDependencies(this);
    }

    @AddLinks
    @GET
    @ApiOperation(value = "Returns platform details",
            notes = "Response contains platform details",
            hidden = true,
            response = PlatformDetails.class)
    public PlatformDetails getPlatformDetails() {
        // The entity type shares its simple name with the returned model, so it is written fully
        // qualified.
        com.soltevo.wfa.common.entity.PlatformDetails platformDetailsEntity = platformDetailsFacade.getPlatformDetails();
        return convert(platformDetailsEntity);
    }

    // Copies the name string out of the entity's platformName object and turns each supported
    // language into its toString text, gathered in a Set so repeated texts appear once. A null
    // entity, platformName or language collection throws NullPointerException.
    private PlatformDetails convert(com.soltevo.wfa.common.entity.PlatformDetails platformDetailsEntity) {
        PlatformDetails platformDetails = new PlatformDetails();
        platformDetails.setPlatformName(platformDetailsEntity.platformName.getPlatformName());
        platformDetails.setSupportedLanguages(platformDetailsEntity.supportedLanguages.stream().map(l -> l.toString()).collect(Collectors.toSet()));
        return platformDetails;
    }

}
