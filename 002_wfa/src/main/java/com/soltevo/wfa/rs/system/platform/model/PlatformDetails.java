/*
 * Carries a platform name and its supported language strings for XML and JSON output; field access
 * drives the XML mapping and Lombok supplies the accessors and both constructors.
 */
package com.soltevo.wfa.rs.system.platform.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PlatformDetails {
  @XmlElement
  public String platformName;

  /**
   * In XML each entry becomes a supportedLanguage element nested under a single supportedLanguages
   * wrapper, and JSON uses the singular key as well.
   */
  @XmlElement(name = "supportedLanguage")
  @JsonProperty("supportedLanguage")
  @XmlElementWrapper(name = "supportedLanguages")
  public Set<String> supportedLanguages;
}
