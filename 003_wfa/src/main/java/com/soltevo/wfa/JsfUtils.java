package com.soltevo.wfa;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.ValidatorException;

/**
 * Static helpers that queue FacesMessages on the FacesContext of the current request, so they only
 * work on a thread serving a JSF request.
 */
public class JsfUtils {
	
	/**
	 * This constructor leaves the severity at the JSF default of INFO.
	 */
	public static void successMessage(String message) {
		showMessage(new FacesMessage(message));
	}

	public static void errorMessage(String message) {
		showMessage(new FacesMessage(FacesMessage.SEVERITY_ERROR, message, null));
	}

	public static void warnMessage(String message) {
		showMessage(new FacesMessage(FacesMessage.SEVERITY_WARN, message, null));
	}

	private static void showMessage(FacesMessage facesMessage) {
		FacesContext context = FacesContext.getCurrentInstance();
		// A null client id makes the message global rather than tied to a component.
		context.addMessage(null, facesMessage);
	}

	/**
	 * Notify to the user that a validation error has occurred by adding a
	 * {@link FacesMessage} to given {@link FacesContext} and throws a
	 * {@link ValidatorException}.
	 * 
	 * @param context
	 *            - The FacesContext to which to add the
	 *            {@link FacesContext#addMessage} call.
	 * @param component
	 *            - {@link UIComponent} which failed validation
	 * @param message
	 *            - message to display to user
	 * @throws ValidatorException
	 */
	public static void throwValidatorException(FacesContext context,
			UIComponent component, String message) throws ValidatorException {
		FacesMessage msg;
		msg = new FacesMessage(message);

		// Attaching the message to the component's client id shows it next to the failing field.
		context.addMessage(component.getClientId(context), msg);

		throw new ValidatorException(msg);
	}

}
