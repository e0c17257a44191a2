/*
 * Defines a kind of remote system by unique name, connection protocol, optional description and
 * connectivity script, and the ordered per-protocol defaults it owns as ProtocolDetail rows. It is
 * persisted in the wfa catalog, exposed as an XML root element with fields in alphabetical order,
 * and indexed for full-text search, with its protocol details embedded in the same index document.
 * Two static maps, built once when the class loads, pair each ConnectionType with the fixed UUID
 * string of a built-in type and back again. Equality is by value over name, description, protocol,
 * details and script, not by id.
 */
package com.soltevo.wfa.command.model;

import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.DisplayName;
import com.soltevo.wfa.common.entity.RootSearchField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.IndexColumn;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.IndexedEmbedded;
import org.hibernate.search.annotations.Store;

@Entity
@Table(catalog = "wfa", uniqueConstraints =
{
    @UniqueConstraint(columnNames = "name")
})
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@DisplayName("Remote System Type")
@Indexed
public class RemoteSystemType extends BaseEntity {

  // Fixed identifiers of the built-in types; the maps below are keyed and valued by them, so
  // changing one changes what a ConnectionType resolves to.
  public static final String ONTAP_RST_UUID = "3e4e2811-1b60-42ad-8eb8-d8250d182166";
  public static final String DFM_RST_UUID = "9c7335a4-08bd-41ed-825d-e053734036b3";
  public static final String OCUM_RST_UUID = "040cde76-06c3-4bc8-95e7-615239a603cb";
  public static final String VC_RST_UUID = "024c05de-8bd7-4663-adc7-34a05204bd30";
  public static final String OTHER_RST_UUID = "37a3a0ec-e870-4516-9b37-6e27c3d85cda";

  // Forward map from each ConnectionType to its built-in UUID, filled in the static block below.
  public static final Map<ConnectionType, String> typeToRSTMap = new HashMap<ConnectionType, String>();

  // Reverse of typeToRSTMap; it is final with no initializer, so the static block must assign it
  // exactly once.
  public static final Map<String, ConnectionType> rstToTypeMap;

  static{
    typeToRSTMap.put(ConnectionType.DFM, DFM_RST_UUID);
    typeToRSTMap.put(ConnectionType.OCUM, OCUM_RST_UUID);
    typeToRSTMap.put(ConnectionType.ONTAP, ONTAP_RST_UUID);
    typeToRSTMap.put(ConnectionType.VIRTUAL_CENTER, VC_RST_UUID);
    typeToRSTMap.put(ConnectionType.OTHER, OTHER_RST_UUID);

    // The inverse is built in a local map and assigned at the end, which gives the final field its
    // single assignment.
    Map<String, ConnectionType> myNewHashMap = new HashMap<String, ConnectionType>();

    // The five UUIDs are distinct, so inverting loses no entry; for example VC_RST_UUID maps back
    // to VIRTUAL_CENTER.
    for (Map.Entry<ConnectionType, String> entry : typeToRSTMap.entrySet()) {
      myNewHashMap.put(entry.getValue(), entry.getKey());
    }

    rstToTypeMap = myNewHashMap;
  }

  // Generated key, kept out of XML; equals and hashCode ignore it, but toString prints it.
  @Id
  @GeneratedValue
  @XmlTransient
  private int id;

  // Required and unique by the table constraint; stored in the search index and written as an XML
  // attribute rather than an element.
  @NotNull
  @Field(store = Store.YES)
  @XmlAttribute
  private String name;

  // Indexed for search but, with the default store setting, not stored in the index.
  @Field
  @RootSearchField
  private String description;

  // Stored as the constant's name.
  @NotNull
  @Enumerated(EnumType.STRING)
  private ConnectionProtocol connectionProtocol;

  // Cascade ALL with orphan removal means saving or deleting the type saves or deletes its
  // details, and a detail dropped from the list is deleted. Eager fetch loads the details together
  // with the type. The position column starts at 1, so the first list element is saved with
  // position 1 and the order survives reloading. In XML the details appear as protocol-detail
  // elements inside a protocol-details wrapper.
  @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
  @JoinColumn(name = "remote_system_type_id")
  @IndexColumn(name = "position", base = 1)
  @XmlElement(name = "protocol-detail")
  @XmlElementWrapper(name = "protocol-details")
  @IndexedEmbedded
  private List<ProtocolDetail> protocolDetails = new ArrayList<ProtocolDetail>();

  // Mapped as a large object column, so the script text is not held to the usual string column
  // length.
  @Lob
  private String connectivityScript;

  // Leaves protocolDetails as the empty list set at its declaration.
  public RemoteSystemType() {
  }

  // Keeps the caller's list itself in place of the empty default, so later changes to that list
  // show up in this entity.
  public RemoteSystemType(String name, ConnectionProtocol connectionProtocol,
      List<ProtocolDetail> protocolDetails) {
    this.name = name;
    this.connectionProtocol = connectionProtocol;
    this.protocolDetails = protocolDetails;
  }

  public RemoteSystemType(String name, ConnectionProtocol connectionProtocol,
      List<ProtocolDetail> protocolDetails, String connectivityScript) {
    // Delegates the shared fields, then adds the script.
    this(name, connectionProtocol, protocolDetails);
    this.connectivityScript = connectivityScript;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public ConnectionProtocol getConnectionProtocol() {
    return connectionProtocol;
  }

  public void setConnectionProtocol(ConnectionProtocol connectionProtocol) {
    this.connectionProtocol = connectionProtocol;
  }

  public List<ProtocolDetail> getProtocolDetails() {
    return protocolDetails;
  }

  public void setProtocolDetails(List<ProtocolDetail> protocolDetails) {
    this.protocolDetails = protocolDetails;
  }

  public String getConnectivityScript() {
    return connectivityScript;
  }

  public void setConnectivityScript(String connectivityScript) {
    this.connectivityScript = connectivityScript;
  }

  // Leaves out the id, so a saved entity and an unsaved object with the same field values are
  // equal.
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    RemoteSystemType that = (RemoteSystemType) o;

    if (connectionProtocol != that.connectionProtocol) return false;
    if (connectivityScript != null ? !connectivityScript.equals(that.connectivityScript) : that.connectivityScript != null) return false;
    if (description != null ? !description.equals(that.description) : that.description != null)
      return false;
    if (!name.equals(that.name)) return false;
    // List equality checks element by element in order through ProtocolDetail.equals, so the same
    // details in a different order make two types unequal.
    if (protocolDetails != null ? !protocolDetails.equals(that.protocolDetails) : that.protocolDetails != null) return false;

    return true;
  }

  // Uses the same five fields as equals, each null counting as 0.
  @Override
  public int hashCode() {
    int result = name != null ? name.hashCode() : 0;
    result = 31 * result + (description != null ? description.hashCode() : 0);
    result = 31 * result + (connectionProtocol != null ? connectionProtocol.hashCode() : 0);
    result = 31 * result + (protocolDetails != null ? protocolDetails.hashCode() : 0);
    result = 31 * result + (connectivityScript != null ? connectivityScript.hashCode() : 0);
    return result;
  }

  // Prints the id but leaves out the connectivity script.
  @Override
  public String toString() {
    return "RemoteSystemType{" +
        "id=" + id +
        ", name='" + name + '\'' +
        ", protocolDetails=" + protocolDetails +
        ", connectionProtocol=" + connectionProtocol +
        ", description='" + description + '\'' +
        '}';
  }
}
