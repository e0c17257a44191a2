/*
 * Wraps another NavigationHandler and turns outcomes that begin with the download prefix into an
 * HTTP redirect to that path. Every other outcome, null included, goes unchanged to the wrapped
 * handler given at construction.
 */
package com.soltevo.wfa;

import java.io.IOException;

import javax.faces.application.NavigationHandler;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class RedirectionNavigationHandler extends NavigationHandler {

	private static final Logger logger = Logger.getLogger(RedirectionNavigationHandler.class);
	/**
	 * UpgradeManagerBean builds its download URL from this same prefix.
	 */
	public static final String DOWNLOAD_PREFIX="/download/";
	private NavigationHandler original;
	
	public RedirectionNavigationHandler(NavigationHandler original) {
		this.original = original;
	}
	
	@Override
	public void handleNavigation(FacesContext context, String fromAction, String outcome) {
		if ((outcome != null) && outcome.startsWith(DOWNLOAD_PREFIX)) {
			redirect(context, outcome);
		} else 
		{
			original.handleNavigation(context, fromAction, outcome);
		}
	}

	/**
	 * responseComplete after sendRedirect makes JSF skip the rest of the lifecycle, so no view is
	 * rendered over the redirect; if the redirect throws, the response stays open and an error
	 * message is queued instead.
	 */
	private void redirect(FacesContext context, String outcome) {
		try {
			HttpServletResponse res = (HttpServletResponse) context.getExternalContext().getResponse();
			res.sendRedirect(outcome);
			context.responseComplete();
		} catch (IOException e) {
			logger.error(e);
			JsfUtils.errorMessage("Failed to redirect to backup file '" + outcome + "'");
		}
	}

}
