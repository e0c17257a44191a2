package com.soltevo.wfa;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.ValidatorException;

/** Helper methods for basic JSF operations.
 * 
 */
public class JsfUtils {

	/** Shows an informational message.
	 * 
	 * @param message showed message
	 */
	public static void successMessage(String message) {
		// The one-argument FacesMessage constructor gives INFO severity, with the text as the
		// summary.
		showMessage(new FacesMessage(message));		
	}
	
	/** Shows an error message.
     * 
	 * @param message showed message
	 */
	public static void errorMessage(String message) {
		// The text goes into the summary and the detail is null.
		showMessage(new FacesMessage(FacesMessage.SEVERITY_ERROR, message, null));		
	}
	
	/** Shows a warning message.
	 * 
	 * @param message showed message
	 */
	public static void warnMessage(String message) {
		showMessage(new FacesMessage(FacesMessage.SEVERITY_WARN, message, null));		
	}

	private static void showMessage(FacesMessage facesMessage) {
	    FacesContext context = FacesContext.getCurrentInstance(); 
	    // A null client id makes this a global message that is not tied to any component. It needs
	    // a current FacesContext, so it only works during a JSF request.
	    context.addMessage(null,facesMessage);		
	}
	
	/** Throws a validator exception with provided message.
	 * 
	 * @param fc Context in which the exception is thrown.
	 * @param component Validated component.
	 * @param message An error message.
	 */
	public static void throwValidatorException(FacesContext fc, UIComponent component, String message) {
        FacesMessage facesMessage = new FacesMessage(message);
        // Attached to the validated component's client id, and also carried by the thrown
        // exception.
        fc.addMessage(component.getClientId(fc), facesMessage);
        throw new ValidatorException(facesMessage);
	}
}
