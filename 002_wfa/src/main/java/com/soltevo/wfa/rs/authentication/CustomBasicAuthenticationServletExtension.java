/*
 * Registers the custom Basic mechanism with Undertow under the name "CUSTOM-BASIC" during servlet
 * deployment, passing the deployment's identity manager to its factory.
 */
package com.soltevo.wfa.rs.authentication;

import io.undertow.servlet.ServletExtension;
import io.undertow.servlet.api.DeploymentInfo;

import javax.servlet.ServletContext;

public class CustomBasicAuthenticationServletExtension implements ServletExtension {
  @Override
  public void handleDeployment(DeploymentInfo deploymentInfo, ServletContext servletContext) {
    deploymentInfo.addAuthenticationMechanism("CUSTOM-BASIC", new CustomBasicAuthenticationMecanism.Factory(deploymentInfo.getIdentityManager()));
  }
}
