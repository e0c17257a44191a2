/*
 * Exposes the product license at /license through hidden REST endpoints. GET reads the current
 * license from WfaLicenseFacade, and PUT stores a new key through it. Both map the facade's
 * license record into the REST License model: key, expiration date, expired flag and type name.
 * The whole resource is marked @IgnoreApiStats.
 */
package com.soltevo.wfa.rs.system;

import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.rs.system.model.License;
import com.soltevo.wfa.ui.license.WfaLicenseFacade;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.ejb.EJB;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.jboss.resteasy.links.AddLinks;

@Api(value = "LicenseResource", tags = "System:License", description = "Operations about WFA license key information")
@Path("/license")
@Consumes({ "application/xml", "application/json" })
@Produces({ "application/xml", "application/json" })
@IgnoreApiStats
public class LicenseResource {

    @EJB
    private WfaLicenseFacade wfaLicenseFacade;

    public LicenseResource() {
        SessionUtil.injectDependencies(this);
    }

    /**
     * @api {get} /license Returns license details
     * @apiName getLicenseDetails
     * @apiGroup LicenseResource
     *
     */

    @GET
    @ApiOperation(value = "Returns license details", response = License.class, hidden = true,  notes = "Response contains License object having license details")
    @AddLinks
    public License getLicenseDetails() {
        com.soltevo.wfa.common.license.License licenseDb = wfaLicenseFacade.getLicense();
        // A missing license becomes a 404 rather than an empty body.
        if (licenseDb == null) {
            throw new NotFoundException("License information not found.");
        }
        // The type is sent as its toString() text.
        return new License(licenseDb.getKey(), licenseDb.getExpirationDate(), licenseDb.isExpired(), licenseDb.getType().toString());
    }

    /**
     * @api {put} /license Update License key
     * @apiName setLicenseDetail
     * @apiGroup LicenseResource
     *
     */

    @PUT
    @ApiOperation(value = "Update License key", response = License.class, hidden = true, notes = "Response contains License object having license details")
    @AddLinks
    public License setLicenseDetail(@ApiParam("License data") KeyAndValuePair licenseKey) {
        // Only a null body is rejected. A pair whose value is null or blank goes to the facade
        // unchanged.
        if (licenseKey == null) {
            throw new InvalidRequestException("License key should not be null.");
        }
        // Only the pair's value is used and its key is ignored. The response is built from the
        // record the facade returns, not from the input.
        com.soltevo.wfa.common.license.License licenseDb = wfaLicenseFacade.setLicenseKey(licenseKey.getValue());
        return new License(licenseDb.getKey(), licenseDb.getExpirationDate(), licenseDb.isExpired(), licenseDb.getType().toString());
    }
}
