/*
 * Serves the auto support configuration over REST under /system/asup: it reads and updates the
 * configuration, produces a downloadable data file and sends the data right away. Reads and writes
 * go through AsupConfigurationDao, while destination lookup, rescheduling, download and sending go
 * through AsupFacade. The private convert overloads translate each enum between the REST model and
 * the DTO package. An update validates an HTTPS destination's certificate first, then stores the
 * configuration, then reschedules. The static domain name is computed once and stamped into every
 * DTO built here.
 */
package com.soltevo.wfa.rs.system;

import com.soltevo.wfa.asup.AsupConfigurationDao;
import com.soltevo.wfa.asup.AsupException;
import com.soltevo.wfa.asup.AsupFacade;
import com.soltevo.wfa.asup.dto.AsupConfigurationDto;
import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.InetAddressUtils;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.WfaException;
import com.soltevo.wfa.common.ssl.AsupTrustStore;
import com.soltevo.wfa.common.ssl.RemoteCertificateValidationService;
import com.soltevo.wfa.common.ssl.SslCertificateUtils;
import com.soltevo.wfa.common.ssl.TrustStore;
import com.soltevo.wfa.job.model.WeekDay;
import com.soltevo.wfa.mail.MailConfiguration;
import com.soltevo.wfa.mail.MailDao;
import com.soltevo.wfa.rs.InvalidRequestException;
import com.soltevo.wfa.rs.model.KeyAndValuePair;
import com.soltevo.wfa.rs.system.model.SystemAbout;
import com.soltevo.wfa.rs.system.model.asup.AsupConfiguration;
import com.soltevo.wfa.rs.system.model.asup.AsupContent;
import com.soltevo.wfa.rs.system.model.asup.AsupProtocol;
import com.soltevo.wfa.rs.system.model.asup.AsupProxy;
import com.soltevo.wfa.rs.system.model.asup.AsupRuntime;
import com.soltevo.wfa.rs.system.model.asup.AsupScheduler;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;

import org.jboss.resteasy.links.LinkResource;

/**
 * Each endpoint accepts and returns either XML or JSON, depending on the request's content
 * negotiation.
 */
@Api(value = "AsupResource", tags = "System:AutoSupport", description = "Operations about WFA auto support data and configurations")
@Path("/system/asup")
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
public class AsupResource {
  
	// Holds the stored configuration: GET, GET download and send read it (send only when no body
	// is given), and PUT writes it.
	@EJB
    private AsupConfigurationDao asupConfigurationDao;
    
    // Carries out the work behind the endpoints: destination lookup, rescheduling after an update,
    // building the download file and sending.
    @EJB
    private AsupFacade asupFacade;

    // Used only by send, which passes the mail configuration to the facade along with the auto
    // support settings.
    @EJB
    private MailDao mailDao;
    
    // Initialized once when the class loads and shared by all instances; every DTO built here
    // takes this value, never one from the request.
    private static String domainName = InetAddressUtils.getDomainName();
    
    public AsupResource() {
        // Runs during construction, before any endpoint method reads the @EJB fields above.
        SessionUtil.injectDependencies(this);
    }
 
    @LinkResource(value = SystemAbout.class, rel = "asup")
    @GET
    @ApiOperation(value = "Returns ASUP configuration", notes="Only admin is allowed do this operation", response = AsupConfiguration.class)
    public AsupConfiguration getAsupConfiguration() {
        // The stored DTO is flat; the return statement below regroups its fields into nested
        // scheduler, proxy and runtime objects.
        AsupConfigurationDto asupConfigurationDto = asupConfigurationDao.getAsupConfiguration();
        
        // Protocol, content and week day each pass through the convert overload that maps a DTO
        // enum to a REST enum.
        return new AsupConfiguration(asupConfigurationDto.isEnabled(), convert(asupConfigurationDto.getProtocol()), asupConfigurationDto.getDestination(), convert(asupConfigurationDto.getContent()),
        		asupConfigurationDto.getSendersMail(), new AsupScheduler(asupConfigurationDto.isWeeklyScheduleEnabled(), convert(asupConfigurationDto.getWeekDay()), asupConfigurationDto.getHour()), new AsupProxy(asupConfigurationDto.getProxyHost(), asupConfigurationDto.getProxyPort()),
                new AsupRuntime(asupConfigurationDto.getSite(), asupConfigurationDto.getCompany(), asupConfigurationDto.getHostName(), asupConfigurationDto.getSystemId(), asupConfigurationDto.getOs(), asupConfigurationDto.isHaConfigured(), asupConfigurationDto.getUrl()));
        
    }

    @GET
    @Path("/destination/{protocol}")
    @ApiOperation(value = "Returns destination for given protocol", notes="Only admin is allowed do this operation", response=KeyAndValuePair.class,hidden = true)
    @IgnoreApiStats
    public KeyAndValuePair getAsupDestination( @ApiParam(value = "Allowed protocol are HTTP, HTTPS and SMTP ") @PathParam("protocol") String protocol) {
      // The check ignores case, so "https" passes, and it reaches the facade unchanged rather than
      // upper-cased.
      if(!protocol.equalsIgnoreCase("HTTP") && !protocol.equalsIgnoreCase("HTTPS") && !protocol.equalsIgnoreCase("SMTP")){
    	  throw new InvalidRequestException(protocol + "is not allowed.");
      }
      // The facade's answer is wrapped under the fixed key "destination".
      return new KeyAndValuePair("destination",asupFacade.getAsupDestination(protocol));
    }

        
    @PUT
    @ApiOperation(value = "Updates ASUP configuration", notes="Returns the updated ASUP configuration. Only admin is allowed do this operation.", 
    			  response = AsupConfiguration.class)
    public AsupConfiguration setAsupConfiguration(@ApiParam("Asup configuration data") @Valid AsupConfiguration asupConfiguration) {
        // Runtime, proxy and scheduler are all dereferenced below, so the request body must supply
        // each of them.
        AsupRuntime runtime = asupConfiguration.getRuntime();
        AsupProxy  proxy = asupConfiguration.getProxy();
        AsupScheduler scheduler = asupConfiguration.getScheduler();
        
        // For HTTPS, verify the destination's certificate before saving
        if(asupConfiguration.getProtocol().name().equals(AsupProtocol.HTTPS.name())) {
            // Any exception in this block, whether from parsing the URL or from validation,
            // becomes a WfaException with only its message, and the method returns before anything
            // is stored.
            try {
                // The host name is taken from the destination URL string in the request.
                String host = SslCertificateUtils.getHostName(asupConfiguration.getDestination());
                // The certificate check connects on the port the destination URL names, or on
                // port 443 when it names none.
                int port=  SslCertificateUtils.getPort(asupConfiguration.getDestination(), 443);
                // The proxy host and port from the same request are passed along with the
                // destination's host and port.
                TrustStore asupTrustStore = new AsupTrustStore(host, port, asupConfiguration.getProxy().getHost(), asupConfiguration.getProxy().getPort());
                RemoteCertificateValidationService rms = new RemoteCertificateValidationService(asupTrustStore, true, true);
                rms.validateCertificate();
            } catch(Exception ex) {
                throw new WfaException(ex.getMessage());
            }
        }
        // Uses the same argument order as createAsupConfigurationDto, with sender before content;
        // the domain name comes from the static field rather than the body.
        AsupConfigurationDto asupConfigurationDto = new AsupConfigurationDto(asupConfiguration.isEnabled(), convert(asupConfiguration.getProtocol()), asupConfiguration.getDestination(), 
        																	 asupConfiguration.getSenderMailAddress(),convert(asupConfiguration.getContent()),
                                                                       convert(scheduler.getWeekDay()), scheduler.getHour(), scheduler.isEnabled(),
                                                                       runtime.getSystemId(), runtime.getOs(), runtime.getHost(), 
                                                                       runtime.getSite(), runtime.getCompany(), proxy.getHost(), proxy.getPort(), 
                                                                       domainName, false, runtime.isHaConfigured(),
                                                                       runtime.getUrl());
        
        // Storing comes before rescheduling, and reschedule receives the same DTO that was just
        // stored.
        asupConfigurationDao.setAsupConfiguration(asupConfigurationDto);
        asupFacade.reschedule(asupConfigurationDto);
       
	// Returns the request object as received, so values added here, such as the domain name, are
	// not in the response.
	return asupConfiguration;
    }
    
    @Path("/download")
    @GET
    @ApiOperation(value = "Downloads the ASUP data", notes="Response with URL for ASUP data to be downloaded. Only admin is allowed to do this operation."
    		                                               + "<br><br><font color=\"red\"> Note: This documentation tool does not support testing this API.</font>")
    public Response download() {
        // This variant always uses the stored configuration and ignores any request settings.
        AsupConfigurationDto asupConfiguration = asupConfigurationDao.getAsupConfiguration();
        // The facade returns only a file name, and the response redirects to it.
        String fileName = asupFacade.download(asupConfiguration);
        // Answers 303 See Other, with a Location built from "//download/" plus the file name; a
        // name f gives "//download/f".
        return Response.seeOther(UriBuilder.fromUri("//download/" + fileName).build()).build();
    }
  
    @Path("/download")
    @POST
    @ApiOperation(value = "Downloads the ASUP data", notes="Response with URL for ASUP data to be downloaded. Only admin is allowed to do this operation."
    		                                               + "<br><br><font color=\"red\"> Note: This documentation tool does not support testing this API.</font>",hidden = true)
    @IgnoreApiStats
    public Response downloadPost(@ApiParam("Asup configuration data") AsupConfiguration asupConfiguration) {
    	 AsupConfigurationDto asupConfigurationDto;
    	 // The body is optional: with one, its settings are used for this download only and never
    	 // stored; without one, the stored configuration is used. The body is not @Valid-checked
    	 // and no certificate check runs.
    	 if(asupConfiguration != null) {
         asupConfigurationDto = createAsupConfigurationDto(asupConfiguration);      	     	         
		} else {
          asupConfigurationDto = asupConfigurationDao.getAsupConfiguration();
        }       
        String fileName = asupFacade.download(asupConfigurationDto);
        // Uses the same 303 redirect as the GET variant.
        return Response.seeOther(UriBuilder.fromUri("//download/" + fileName).build()).build();
    }
    
    @Path("/send")
    @POST
    @ApiOperation(value = "Uploads the ASUP data to the ASUP store at Netapp", notes = "On success, response will have no content.", code = 204)
    public Response send(@ApiParam("Asup configuration data") AsupConfiguration asupConfiguration) throws AsupException {
        // Uses the same body-or-stored choice as downloadPost, again without storing the body.
        try{
			AsupConfigurationDto asupConfigurationDto;
			if (asupConfiguration != null) {
				asupConfigurationDto = createAsupConfigurationDto(asupConfiguration);
			} else {
				asupConfigurationDto = asupConfigurationDao
						.getAsupConfiguration();
			}
			// The mail configuration is fetched whatever protocol is selected.
			MailConfiguration mailConfiguration = mailDao
					.getMailConfiguration();
			asupFacade.sendNow(asupConfigurationDto, mailConfiguration);
			// A successful send returns 204 with an empty body.
			return Response.status(Status.NO_CONTENT).build();
		} catch (EJBException e) {
			// Unwraps the container's EJBException and rethrows an AsupException with the cause's
			// message rather than the wrapper's.
			throw new AsupException(e.getCause().getMessage());
		}
        
    }
    
    // Maps DTO protocol to REST protocol by matching constant name; the default branch returns
    // null only for a constant not listed, and a null argument throws NullPointerException from
    // the switch.
    private AsupProtocol convert(com.soltevo.wfa.asup.dto.AsupProtocol protocol) {
        switch(protocol) {
            case HTTP :
                return AsupProtocol.HTTP;
            case HTTPS :
                return AsupProtocol.HTTPS;
            case SMTP:
            	return AsupProtocol.SMTP;
            default :
                return null;
        }
    }

    // Maps REST protocol to DTO protocol, the direction used when building a DTO from a request.
    private com.soltevo.wfa.asup.dto.AsupProtocol convert(AsupProtocol protocol) {
        switch(protocol) {
            case HTTP :
                return com.soltevo.wfa.asup.dto.AsupProtocol.HTTP;
            case HTTPS :
                return com.soltevo.wfa.asup.dto.AsupProtocol.HTTPS;
            case SMTP :
                return com.soltevo.wfa.asup.dto.AsupProtocol.SMTP;
            default :
                return null;
        }
    }
    
    // Maps each DTO content level to the REST constant with the same name, for GET.
    private AsupContent convert(com.soltevo.wfa.asup.dto.AsupContent content) {
        switch(content) {
            case  INCLUDE_CACHE_DEBUG_DATA:
                return AsupContent.INCLUDE_CACHE_DEBUG_DATA;
            case INCLUDE_CACHE_DATA:
                return AsupContent.INCLUDE_CACHE_DATA;
            case CONFIGURATION_ONLY:
                return AsupContent.CONFIGURATION_ONLY;
            default :
                return null;
        }
    }
    
    // Maps each REST content level to the DTO constant with the same name, used by PUT and
    // createAsupConfigurationDto.
    private com.soltevo.wfa.asup.dto.AsupContent convert(AsupContent content) {
        switch(content) {
            case INCLUDE_CACHE_DEBUG_DATA :
                return com.soltevo.wfa.asup.dto.AsupContent.INCLUDE_CACHE_DEBUG_DATA;
            case INCLUDE_CACHE_DATA :
                return com.soltevo.wfa.asup.dto.AsupContent.INCLUDE_CACHE_DATA;
            case CONFIGURATION_ONLY:
                return com.soltevo.wfa.asup.dto.AsupContent.CONFIGURATION_ONLY;
            default :
                return null;
        }
    }
    
    // Maps the scheduler's upper-case day constants to the job model's mixed-case ones, for
    // example MONDAY to Monday.
    private WeekDay convert(AsupScheduler.WeekDay weekDay) {
        switch(weekDay) {
            case MONDAY :
                return WeekDay.Monday;
            case TUESDAY :
                return WeekDay.Tuesday;
            case WEDNESDAY :
                return WeekDay.Wednesday;
            case THURSDAY :
                return WeekDay.Thursday;
            case FRIDAY :
                return WeekDay.Friday;
            case SATURDAY :
                return WeekDay.Saturday;
            case SUNDAY :
                return WeekDay.Sunday;
            default :
                return null;
        }
    }
    
    // Maps in the reverse direction for GET, for example Sunday to SUNDAY.
    private AsupScheduler.WeekDay convert(WeekDay weekDay) {
        switch(weekDay) {
            case Monday :
                return AsupScheduler.WeekDay.MONDAY;
            case Tuesday:
                return AsupScheduler.WeekDay.TUESDAY;
            case Wednesday :
                return AsupScheduler.WeekDay.WEDNESDAY;
            case Thursday :
                return AsupScheduler.WeekDay.THURSDAY;
            case Friday :
                return AsupScheduler.WeekDay.FRIDAY;
            case Saturday :
                return AsupScheduler.WeekDay.SATURDAY;
            case Sunday :
                return AsupScheduler.WeekDay.SUNDAY;
            default :
                return null;
        }
    }
    
    // Builds the same DTO that setAsupConfiguration builds, with the domain name and false in the
    // same positions, but without the certificate check; downloadPost and send use it so that a
    // request's settings apply to one operation without being saved.
    private AsupConfigurationDto createAsupConfigurationDto(AsupConfiguration asupConfiguration){
    	AsupRuntime runtime = asupConfiguration.getRuntime();
        AsupProxy  proxy = asupConfiguration.getProxy();
        AsupScheduler scheduler = asupConfiguration.getScheduler();
        
        return new AsupConfigurationDto(asupConfiguration.isEnabled(), convert(asupConfiguration.getProtocol()), asupConfiguration.getDestination(), asupConfiguration.getSenderMailAddress(),
                convert(asupConfiguration.getContent()), convert(scheduler.getWeekDay()),
                scheduler.getHour(),  scheduler.isEnabled(), runtime.getSystemId(), runtime.getOs(), runtime.getHost(), runtime.getSite(),
                runtime.getCompany(), proxy.getHost(),proxy.getPort(),domainName, false, runtime.isHaConfigured(), runtime.getUrl());
    }
}
