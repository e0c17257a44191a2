/*
 * Holds one version upgrade history record: three version strings, three flags for which upgrade
 * parts ran, the upgrade time as text and a description. The DAO fills it through the no-arg
 * constructor and setters, while the all-fields constructor takes the same values in field order.
 * equals, canEqual and hashCode all work over the same eight fields, so two instances built from
 * identical rows are equal and hash alike.
 */
package com.soltevo.wfa.upgrade.dto;

public class VersionUpgradeDto
{
  private String originalFromVersion;
  private String fromVersion;
  private String toVersion;
  private boolean upgradedDbSchema;
  private boolean upgradedContent;
  private boolean upgradedCacheData;
  /**
   * Kept as text, because the DAO stores the column's toString form rather than a date type.
   */
  private String upgradedOn;
  private String description;
  
  public String getOriginalFromVersion()
  {
    return this.originalFromVersion;
  }
  
  public String getFromVersion()
  {
    return this.fromVersion;
  }
  
  public String getToVersion()
  {
    return this.toVersion;
  }
  
  public boolean isUpgradedDbSchema()
  {
    return this.upgradedDbSchema;
  }
  
  public boolean isUpgradedContent()
  {
    return this.upgradedContent;
  }
  
  public boolean isUpgradedCacheData()
  {
    return this.upgradedCacheData;
  }
  
  public String getUpgradedOn()
  {
    return this.upgradedOn;
  }
  
  public String getDescription()
  {
    return this.description;
  }
  
  public void setOriginalFromVersion(String originalFromVersion)
  {
    this.originalFromVersion = originalFromVersion;
  }
  
  public void setFromVersion(String fromVersion)
  {
    this.fromVersion = fromVersion;
  }
  
  public void setToVersion(String toVersion)
  {
    this.toVersion = toVersion;
  }
  
  public void setUpgradedDbSchema(boolean upgradedDbSchema)
  {
    this.upgradedDbSchema = upgradedDbSchema;
  }
  
  public void setUpgradedContent(boolean upgradedContent)
  {
    this.upgradedContent = upgradedContent;
  }
  
  public void setUpgradedCacheData(boolean upgradedCacheData)
  {
    this.upgradedCacheData = upgradedCacheData;
  }
  
  public void setUpgradedOn(String upgradedOn)
  {
    this.upgradedOn = upgradedOn;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  /**
   * Lists all eight fields through their getters; null strings print as null.
   */
  public String toString()
  {
    return "VersionUpgradeDto(originalFromVersion=" + getOriginalFromVersion() + ", fromVersion=" + getFromVersion() + ", toVersion=" + getToVersion() + ", upgradedDbSchema=" + isUpgradedDbSchema() + ", upgradedContent=" + isUpgradedContent() + ", upgradedCacheData=" + isUpgradedCacheData() + ", upgradedOn=" + getUpgradedOn() + ", description=" + getDescription() + ")";
  }
  


  /**
   * Parameter order matches the field order and the SELECT column order used in the DAO.
   */
  public VersionUpgradeDto(String originalFromVersion, String fromVersion, String toVersion, boolean upgradedDbSchema, boolean upgradedContent, boolean upgradedCacheData, String upgradedOn, String description)
  {
    this.originalFromVersion = originalFromVersion;
    this.fromVersion = fromVersion;
    this.toVersion = toVersion;
    this.upgradedDbSchema = upgradedDbSchema;
    this.upgradedContent = upgradedContent;
    this.upgradedCacheData = upgradedCacheData;
    this.upgradedOn = upgradedOn;
    this.description = description;
  }
  
  /**
   * Needed by the DAO, which builds an empty instance and fills it through setters.
   */
  public VersionUpgradeDto() {}
  
  /**
   * Strings count as equal when both are null or when equals holds, and booleans must match
   * exactly. The other object's canEqual is also asked, so a subclass that narrows canEqual can
   * refuse to equal a plain VersionUpgradeDto and keep the relation symmetric.
   */
  public boolean equals(Object o)
  {
    if (o == this) return true;
    if (!(o instanceof VersionUpgradeDto)) return false;
    VersionUpgradeDto other = (VersionUpgradeDto)o;
    if (!other.canEqual(this)) return false;
    Object this$originalFromVersion = getOriginalFromVersion();Object other$originalFromVersion = other.getOriginalFromVersion();
    if (this$originalFromVersion == null ? other$originalFromVersion != null : !this$originalFromVersion.equals(other$originalFromVersion)) return false;
    Object this$fromVersion = getFromVersion();Object other$fromVersion = other.getFromVersion();
    if (this$fromVersion == null ? other$fromVersion != null : !this$fromVersion.equals(other$fromVersion)) return false;
    Object this$toVersion = getToVersion();Object other$toVersion = other.getToVersion();
    if (this$toVersion == null ? other$toVersion != null : !this$toVersion.equals(other$toVersion)) return false;
    if (isUpgradedDbSchema() != other.isUpgradedDbSchema()) return false;
    if (isUpgradedContent() != other.isUpgradedContent()) return false;
    if (isUpgradedCacheData() != other.isUpgradedCacheData()) return false;
    Object this$upgradedOn = getUpgradedOn();Object other$upgradedOn = other.getUpgradedOn();
    if (this$upgradedOn == null ? other$upgradedOn != null : !this$upgradedOn.equals(other$upgradedOn)) return false;
    Object this$description = getDescription();Object other$description = other.getDescription();return this$description != null ? this$description.equals(other$description) : other$description == null;
  }
  
  /**
   * Returns true for any VersionUpgradeDto, including subclasses; a subclass that overrides equals
   * should override this too so that equals stays symmetric.
   */
  protected boolean canEqual(Object other)
  {
    return other instanceof VersionUpgradeDto;
  }
  
  /**
   * Starts at 1, and for each field in declaration order multiplies by 59 and adds that field's
   * hash: 43 for a null string, 79 for true and 97 for false. For example, a null
   * originalFromVersion gives 1*59+43=102 after the first step. Overflow wraps as plain int
   * arithmetic, and the method hashes exactly the fields that equals compares, so equal objects
   * share a hash.
   */
  public int hashCode()
  {
    int PRIME = 59;int result = 1;Object $originalFromVersion = getOriginalFromVersion();result = result * 59 + ($originalFromVersion == null ? 43 : $originalFromVersion.hashCode());Object $fromVersion = getFromVersion();result = result * 59 + ($fromVersion == null ? 43 : $fromVersion.hashCode());Object $toVersion = getToVersion();result = result * 59 + ($toVersion == null ? 43 : $toVersion.hashCode());result = result * 59 + (isUpgradedDbSchema() ? 79 : 97);result = result * 59 + (isUpgradedContent() ? 79 : 97);result = result * 59 + (isUpgradedCacheData() ? 79 : 97);Object $upgradedOn = getUpgradedOn();result = result * 59 + ($upgradedOn == null ? 43 : $upgradedOn.hashCode());Object $description = getDescription();result = result * 59 + ($description == null ? 43 : $description.hashCode());return result;
  }
}
