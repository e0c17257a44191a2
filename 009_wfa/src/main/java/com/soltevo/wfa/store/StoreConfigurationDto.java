/*
 * Holds the store settings as one value: the URL, whether the store is on, the refresh interval in
 * hours, and the time, error and alert text of the last update. Lombok generates the constructors,
 * equals, hashCode and toString from all six fields, and the getters and setters are written by
 * hand.
 */
package com.soltevo.wfa.store;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class StoreConfigurationDto {

  private String url;
  private boolean enabled;
  private int refreshFrequencyHours;
  private long lastUpdateTimestamp;
  /**
   * When this is null, StoreDaoImpl.saveStoreConfiguration writes an empty string in its place.
   */
  private String lastUpdateErrorMessage;
  private String alertMessage;

  public String getUrl() {
    return url;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public int getRefreshFrequencyHours() {
    return refreshFrequencyHours;
  }

  public long getLastUpdateTimestamp() {
    return lastUpdateTimestamp;
  }

  public String getLastUpdateErrorMessage() {
    return lastUpdateErrorMessage;
  }

  public String getAlertMessage() {
    return alertMessage;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setRefreshFrequencyHours(int refreshFrequencyHours) {
    this.refreshFrequencyHours = refreshFrequencyHours;
  }

  public void setLastUpdateTimestamp(long lastUpdateTimestamp) {
    this.lastUpdateTimestamp = lastUpdateTimestamp;
  }

  public void setLastUpdateErrorMessage(String lastUpdateErrorMessage) {
    this.lastUpdateErrorMessage = lastUpdateErrorMessage;
  }

  public void setAlertMessage(String alertMessage) {
    this.alertMessage = alertMessage;
  }
}
