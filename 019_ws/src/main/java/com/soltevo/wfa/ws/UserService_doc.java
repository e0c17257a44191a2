/*
 * Document/literal SOAP facade over the injected UserService, open to the admin, architect,
 * operator and guest roles, with every call passing through SoapApiStatsInterceptor. Both
 * operations delegate unchanged. The parameter names oldPassword and newPassword become the
 * element names in the published contract.
 */
package com.soltevo.wfa.ws;

import com.soltevo.wfa.model.User;
import com.soltevo.wfa.ws.stats.SoapApiStatsInterceptor;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@Stateless
@WebService
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL)
@RolesAllowed({"admin", "architect", "operator", "guest"})
@Interceptors(SoapApiStatsInterceptor.class)
public class UserService_doc {

    @EJB
    private UserService userService;

    @WebMethod()
    public User[] getAllUsers(){
        return userService.getAllUsers();
    }

    @WebMethod()
    public void changePassword(@WebParam(name = "oldPassword") String oldPassword, @WebParam(name = "newPassword") String newPassword){
        userService.changePassword(oldPassword, newPassword);
    }

}
