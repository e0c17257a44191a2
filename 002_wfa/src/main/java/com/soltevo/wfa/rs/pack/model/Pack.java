package com.soltevo.wfa.rs.pack.model;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.jaxb.JAXBCustomDateAdapter;
import com.soltevo.wfa.packs.PackDao;
import com.soltevo.wfa.rs.CustomJsonObjectIdResolver;
import com.soltevo.wfa.rs.model.Version;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Data;

import org.jboss.resteasy.links.RESTServiceDiscovery;

/**
 * Pack class to hold information about a pack.
 *
 */

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "pack")
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "uuid", scope = Pack.class, resolver = CustomJsonObjectIdResolver.class)
@Data
public class Pack {

    /**
     * Database ID of the pack
     */
    @XmlElement
    @ApiModelProperty(value = "Id of the pack.")
    private int id;

    /**
     * Universally Unique Identifier for the pack
     */
    @XmlAttribute
    @ApiModelProperty(value = "UUID that uniquely identifies the pack.")
    private String uuid;

    /**
     * Name of the pack
     */
    @XmlElement
    @ApiModelProperty(value = "Name of the pack.")
    private String name;

    /**
     * Version of the pack
     */
    @XmlElement
    @ApiModelProperty(value = "Entity version of the pack.")
    private Version version;

    /**
     * Certification of the pack
     */
    @XmlElement
    @ApiModelProperty(value = "Certified by, possible values are: NONE, PS, COMMUNITY, USER_LOCKED and NETAPP.")
    private String certification;

    /**
     * Description of the pack
     */
    @XmlElement
    @ApiModelProperty(value = "Description of the pack.")
    private String description;
    
    /**
     * Author of the pack
     */
    @XmlElement
    @ApiModelProperty(value = "Author of the pack.")
    private String author;

    /**
     * Entities that are part of the pack
     */
    @XmlElementWrapper(name = "entities")
    @XmlElement(name = "entity")
    @JsonProperty(value = "entities")
    @ApiModelProperty(value = "List of pack entities.")
    private List<EntityInfo> entities = new ArrayList<EntityInfo>();

    /**
     * Flag indicating whether workflows in pack should be shown in portal
     */
    @XmlElement
    private boolean showWorkflowsInPortal;

    /**
     * Last user that modified the pack
     */
    @XmlElement
    private String updatedBy;

    /**
     * User holding the lock on the pack
     */
    @XmlElement
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String lockedBy;

    /**
     * Time the pack was last updated.
     */
    @XmlElement
    @XmlJavaTypeAdapter(JAXBCustomDateAdapter.class)
    private Date updatedOn;

    /**
     * Link data is emitted only in XML through the element reference; Jackson skips it, so JSON
     * output carries no links.
     */
    @XmlElementRef
    @JsonIgnore
    private RESTServiceDiscovery rest;

    /**
     * Converts the incoming database representation of a pack to REST API
     * representation.
     * 
     * @param packFromDao
     *            Pack from database
     * @param packDao
     *            DAO used to look up the pack members
     * @return Converted REST API representation of pack
     */
    public Pack convert(com.soltevo.wfa.packs.Pack packFromDao, PackDao packDao) {
        // A null database pack yields an empty Pack (id 0, null strings, empty entity list) rather
        // than null.
        Pack pack = new Pack();
        if (packFromDao == null) {
            return pack;
        }
        pack.setId(packFromDao.getId());
        pack.setUuid(packFromDao.getUuid());
        pack.setName(packFromDao.getName());
        // Certification is sent as the enum constant's name, which the reverse conversion parses
        // with valueOf, so the two must stay symmetric.
        pack.setCertification(packFromDao.getCertification().name());
        pack.setVersion(new Version(packFromDao.getVersionObject()));
        pack.setDescription(packFromDao.getDescription());
        // Members come from the DAO's display lookup, not from fields of the database pack.
        pack.setEntities(convertPackMembers(packDao.getPackMembersForDisplay(packFromDao)));
        pack.setAuthor(packFromDao.getAuthor());
        pack.setShowWorkflowsInPortal(packFromDao.isShowWorkflowsInPortal());
        pack.setUpdatedBy(packFromDao.getUpdatedBy());
        pack.setUpdatedOn(packFromDao.getUpdatedOn());
        pack.setLockedBy(packFromDao.getLockedBy());
        
        return pack;
    }

    /**
     * Converts the incoming packmembers to the format suitable for the REST API output.
     */
    public List<EntityInfo> convertPackMembers(Set<BaseEntity> entities) {
        List<EntityInfo> packEntities = new ArrayList<EntityInfo>();
        // An empty set gives an empty list; list order follows the set's iteration order.
        for (BaseEntity entity : entities) {
            EntityInfo entityInfo = new EntityInfo();
            entityInfo.setUuid(entity.getUuid());
            entityInfo.setName(entity.getName());
            // The type field holds the entity's display name, not a class or enum name.
            entityInfo.setType(entity.getDisplayName());
            entityInfo.setVersion(new Version(entity.getVersionObject()));
            entityInfo.setCertification(entity.getCertification().name());
            entityInfo.setDescription(entity.getDescription());
            packEntities.add(entityInfo);
        }
        return packEntities;
    }
    
    /**
     * Converts the incoming REST API representation of a pack to database
     * representation.
     * 
     * @param pack
     *            Pack API
     * @return Converted database representation of pack
     */

    public com.soltevo.wfa.packs.Pack convert(Pack pack, PackDao packDao) {
        // A null API pack yields a fresh, empty database pack rather than null.
        if (pack == null) {
            return new com.soltevo.wfa.packs.Pack();
        }
        // The certification must exactly match a Certification constant name, case included; an
        // unknown name throws IllegalArgumentException and null throws NullPointerException. The
        // version must also be non-null.
        com.soltevo.wfa.packs.Pack packtoDao = new com.soltevo.wfa.packs.Pack(pack.getName(), pack.getDescription(), pack.getUuid(),
                Certification.valueOf(pack.getCertification()),pack.getVersion().getVersionString());
        // Entities are not carried over, so this conversion sets only pack-level fields and leaves
        // membership untouched.
        packtoDao.setId(pack.id);
        packtoDao.setAuthor(pack.getAuthor());
        packtoDao.setShowWorkflowsInPortal(pack.isShowWorkflowsInPortal());
        packtoDao.setUpdatedBy(pack.getUpdatedBy());
        packtoDao.setUpdatedOn(pack.getUpdatedOn());
        packtoDao.setLockedBy(pack.getLockedBy());

        return packtoDao;
    }
}
