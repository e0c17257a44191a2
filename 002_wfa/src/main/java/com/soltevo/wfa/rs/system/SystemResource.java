/*
 * Serves GET /system by assembling a SystemAbout from three sources. The first is the stored
 * software version string, split into parts, plus the build number and vendor from EarUtils. The
 * second is the saved ASUP configuration copied into an AsupRuntime, and the third is the server
 * IP from ExecutionFacade. @AddLinks lets RESTEasy attach links to it, such as the "ldap" link
 * declared in LdapResource.
 */
package com.soltevo.wfa.rs.system;

import com.soltevo.wfa.asup.AsupConfigurationDao;
import com.soltevo.wfa.asup.dto.AsupConfigurationDto;
import com.soltevo.wfa.common.EarUtils;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.rs.system.model.SystemAbout;
import com.soltevo.wfa.rs.system.model.WfaSoftwareVersion;
import com.soltevo.wfa.rs.system.model.asup.AsupRuntime;
import com.soltevo.wfa.ui.ExecutionFacade;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.ejb.EJB;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.jboss.resteasy.links.AddLinks;

@Api(value="SystemResource", tags="System:System", description = "Operations about WFA system information")
@Path("/system")
@Consumes({ "application/xml", "application/json" })
@Produces({ "application/xml", "application/json" })
public class SystemResource {

    @EJB
    private GlobalConfigDao globalConfigDao;

    @EJB
    private AsupConfigurationDao asupConfigurationDao;

    @EJB
    private ExecutionFacade executionFacade;


    public SystemResource() {
        SessionUtil.injectDependencies(this);
    }

    /**
    * @api {get} /system Returns software details
    * @apiName getSystemAbout
    * @apiGroup SystemResource
    */

    @GET
    @ApiOperation(value = "Returns software details", notes = "Response contains SystemAbout object having software details", response=SystemAbout.class)
    @AddLinks
    public SystemAbout getSystemAbout(){
        final String softwareVersion = globalConfigDao.getSoftwareVersion(); /* version has five dot-separated parts */
        // split takes a regex, so the dot is escaped. "1.2.3.4.5" yields five parts that are
        // passed in order. A string with fewer than five parts makes the next line throw
        // ArrayIndexOutOfBoundsException, and extra parts are ignored.
        final String[] split = softwareVersion.split("\\.");
        WfaSoftwareVersion wfaSoftwareVersion = new WfaSoftwareVersion(split[0], split[1], split[2], split[3], split[4], EarUtils.getBuildNumber());
        SystemAbout systemAbout = new SystemAbout();
        systemAbout.setWfaSoftwareVersion(wfaSoftwareVersion);
        systemAbout.setWfaVendor(EarUtils.getVendor());
        AsupConfigurationDto asupConfigurationDto = asupConfigurationDao.getAsupConfiguration();
        // Copies site, company, host name, system ID, OS, the HA flag and URL unchanged into the
        // runtime view.
        AsupRuntime asupRuntime = new AsupRuntime(asupConfigurationDto.getSite(), asupConfigurationDto.getCompany(), asupConfigurationDto.getHostName(), asupConfigurationDto.getSystemId(), asupConfigurationDto.getOs(), asupConfigurationDto.isHaConfigured(), asupConfigurationDto.getUrl());
        systemAbout.setAsupRuntime(asupRuntime);
        // The IP is whatever ExecutionFacade reports for this server, set last before the object
        // is returned.
        systemAbout.setServerIp(executionFacade.getServerIP());
        return systemAbout;
    }
}
