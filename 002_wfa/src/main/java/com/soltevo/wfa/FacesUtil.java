package com.soltevo.wfa;

import javax.faces.context.FacesContext;

/** Reads and writes values of the HTTP session through the JSF context of the current request.
 *
 */
public class FacesUtil {

    public static Object getSessionMapValue(String key) {
        return FacesContext.getCurrentInstance().getExternalContext().getSessionMap().get(key);
    }

    public static void setSessionMapValue(String key, Object value) {
        FacesContext.getCurrentInstance().getExternalContext().getSessionMap().put(key, value);
    }
}
