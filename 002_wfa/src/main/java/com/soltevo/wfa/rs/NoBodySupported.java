package com.soltevo.wfa.rs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Annotation marking method which does not accept a request body.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface NoBodySupported {

}
