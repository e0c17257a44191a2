/*
 * Repairs stored workflow content in three steps that upgrade runs in order. First, for three
 * backed-up dictionary entries and their commands, each found by a fixed UUID, it makes one
 * attribute the natural key and rewrites dotted parameter mappings so they point at a named object
 * type. Next, for each workflow the DAO returns, it strips array, vfiler, volume and qtree
 * reference properties from the define nodes of those entries and remembers their values by node
 * variable. It then adds matching mapped objects to the related commands. Last, it drops certified
 * references from uncertified dictionary entries.
 */
package com.soltevo.wfa.upgrade.content.v_2_0;

import com.soltevo.wfa.command.execution.CommandDao;
import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.command.model.CommandParameterMapping;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.engine.findchart.DefineNode;
import com.soltevo.wfa.engine.findchart.DefineNodeProperty;
import com.soltevo.wfa.engine.findchart.FindChart;
import com.soltevo.wfa.engine.findchart.FindChartNode;
import com.soltevo.wfa.engine.workflow.simple.CommandDetails;
import com.soltevo.wfa.engine.workflow.table.Row;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.crud.DictionaryDao;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntryProperty;
import com.soltevo.wfa.finders.model.dictionary.ObjectAttribute;
import com.soltevo.wfa.finders.model.dictionary.ObjectReference;
import com.soltevo.wfa.upgrade.content.AbstractContentUpgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;

public class ContentUpgrade_2_0_0_75_1 extends AbstractContentUpgrade {

    /**
     * The entry and command UUIDs are compared in the switch statements of fixWorkflow, so they
     * must stay compile-time constants; each entry UUID is paired with the command UUID used in
     * the same fix method.
     */
    private static final String NETAPP_IT_BACKUP_COMMAND_UUID = "7157a08a-d892-11e0-8e5c-92afb47c4f16";
    private static final String NETAPP_IT_BACKUP_DICTIONARY_UUID = "715542d5-d892-11e0-8e5c-92afb47c4f16";
    private static final String SUNCORP_BACKUP_DICTIONARY_UUID = "0d0f09e0-c845-4c91-b7e2-d1ed5f5fa483";
    private static final String SUNCORP_BACKUP_COMMAND_UUID = "bca50ac6-1ffd-41ff-ad6f-f053e8449a6b";
    private static final String SUNCORP_BACKUP_WORKFLOW1_UUID = "d7c38969-a6fe-4eb0-9fa3-0c4f6100601c";
    private static final String SUNCORP_BACKUP_WORKFLOW2_UUID = "3de4dd23-be9b-4cd4-b9d0-037a08916df9";
    private static final String Q8_BACKUP_DICTIONARY_UUID = "2300f058-795e-4eef-9516-b09e80d048ec";
    private static final String Q8_BACKUP_COMMAND_UUID = "429549b9-a862-4823-bd5b-dbb783a750bc";
    private static final String Q8_BACKUP_WORKFLOW1_UUID = "74d22aae-956a-4974-af13-e6b2ddebcfcd";
    private static final String Q8_BACKUP_WORKFLOW2_UUID = "9f23c5d6-6527-44c6-bd8b-ed484aed7a7b";

    @EJB
    private DictionaryDao dictionaryDao;
    @EJB
    private CommandDao commandDao;
    @EJB
    private TabularWorkflowDao workflowDao;

    @Override
    public void upgrade(Set<BaseEntity> content) {
        fixNetAppITBackup();
        fixSunCorpBackup();
        fixQ8Backup();
        // Each workflow is handled on its own: fixWorkflow builds fresh maps per call, so
        // variables recorded in one workflow never feed the commands of another.
        for (TabularWorkflow workflow : workflowDao.getAllDontApplyPolicy()) {
            fixWorkflow(workflow);
        }

        upgradeCustomDictionaryEntries();
    }

    /**
     * The three fix methods share one shape: getByUuid returning null for the entry or for the
     * command skips only that half of the fix.
     */
    private void fixQ8Backup() {
        //backup dictionary entry
        DictionaryEntry dictionaryEntry = dictionaryDao.getByUuid(Q8_BACKUP_DICTIONARY_UUID);
        if (dictionaryEntry != null) {
            fixNaturalKeyAndStringRepresentation(dictionaryEntry, "user_group_id");
        }
        CommandDefinition command = commandDao.getByUuid(Q8_BACKUP_COMMAND_UUID);
        if (command != null) {
            unmapParamsThatUseCertifiedReferencesOfCustomDictionaryEntry(command);
        }
    }

    /**
     * A mapping is rewritten only when its parameter name and its attribute both equal one listed
     * pair exactly; null mappings and all other pairs are left unchanged. For example, parameter
     * Filer with attribute volume.array.ip becomes type = the entry with the volume UUID, object
     * name Volume, attribute array.ip. All three commands go through the same list, and pairs a
     * command lacks simply never match.
     */
    private void unmapParamsThatUseCertifiedReferencesOfCustomDictionaryEntry(CommandDefinition command) {
        for (CommandParameterMapping mapping : command.getCommandParameterMappings()) {
            if (mapping == null) {
                continue;
            }
            if (mapping.getParameterName().equals("Array") && mapping.getAttribute().equals("array.ip")) {
                // The same UUID-to-object-name pairs (Array, Qtree, VFiler, Volume) are used again
                // in addNewCommandMappedObject, so a change to one pairing must be made in both
                // places.
                setCommandParameterMapping(mapping, dictionaryDao.getByUuid("b5bb532a-5c0b-4574-86e4-4aace343a653"), "Array", "ip");
            } else if (mapping.getParameterName().equals("QtreeName") && mapping.getAttribute().equals("qtree.name")) {
                setCommandParameterMapping(mapping, dictionaryDao.getByUuid("72aac535-b38c-40b3-a4f5-848243200abb"), "Qtree", "name");
            } else if (mapping.getParameterName().equals("VFilerName") && mapping.getAttribute().equals("vfiler.name")) {
                setCommandParameterMapping(mapping, dictionaryDao.getByUuid("610cace9-4eef-4f4c-9164-c8513dbd27cc"), "VFiler", "name");
            } else if (mapping.getParameterName().equals("VolumeName") && mapping.getAttribute().equals("volume.name")) {
                setCommandParameterMapping(mapping, dictionaryDao.getByUuid("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"), "Volume", "name");
            } else if (mapping.getParameterName().equals("ArrayName") && mapping.getAttribute().equals("array.name")) {
                setCommandParameterMapping(mapping, dictionaryDao.getByUuid("b5bb532a-5c0b-4574-86e4-4aace343a653"), "Array", "name");
            } else if (mapping.getParameterName().equals("VolName") && mapping.getAttribute().equals("volume.name")) {
                setCommandParameterMapping(mapping, dictionaryDao.getByUuid("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"), "Volume", "name");
            } else if (mapping.getParameterName().equals("Filer") && mapping.getAttribute().equals("volume.array.ip")) {
                setCommandParameterMapping(mapping, dictionaryDao.getByUuid("2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026"), "Volume", "array.ip");
            }
        }
    }

    private void fixSunCorpBackup() {
        //backup dictionary of cifs share
        DictionaryEntry dictionaryEntry = dictionaryDao.getByUuid(SUNCORP_BACKUP_DICTIONARY_UUID);
        if (dictionaryEntry != null) {
            fixNaturalKeyAndStringRepresentation(dictionaryEntry, "cifsname");
        }
        //backup of createcifsshare command
        CommandDefinition command = commandDao.getByUuid(SUNCORP_BACKUP_COMMAND_UUID);
        if (command != null) {
            unmapParamsThatUseCertifiedReferencesOfCustomDictionaryEntry(command);
        }
    }

    /**
     * Overwrites the three fields in place; dictionaryEntry comes straight from getByUuid and is
     * passed on without a null check.
     */
    private void setCommandParameterMapping(CommandParameterMapping mapping, DictionaryEntry dictionaryEntry, String objectName, String attribute) {
        mapping.setType(dictionaryEntry);
        mapping.setObjectName(objectName);
        mapping.setAttribute(attribute);
    }

    /**
     * Acts only while the attribute is not yet the natural key, so a second run changes nothing.
     * When it does act, the string representation is replaced by the entry's type, a dot and the
     * attribute: a type that prints as T with attribute cifsname gives T.cifsname.
     */
    private void fixNaturalKeyAndStringRepresentation(DictionaryEntry dictionaryEntry, String attribute) {
        if (!dictionaryEntry.getDictionaryEntryProperty(attribute).isNaturalKey()) {
            dictionaryEntry.getDictionaryEntryProperty(attribute).setNaturalKey(true);
            dictionaryEntry.setStringRepresentation(dictionaryEntry.getType() + "." + attribute);
        }
    }

    private void fixNetAppITBackup() {
        //backup nfs default dictionary entry
        DictionaryEntry dictionaryEntry = dictionaryDao.getByUuid(NETAPP_IT_BACKUP_DICTIONARY_UUID);
        if (dictionaryEntry != null) {
            fixNaturalKeyAndStringRepresentation(dictionaryEntry, "qtree_name");
        }
        //backup of nfs export command
        CommandDefinition commandDefinition = commandDao.getByUuid(NETAPP_IT_BACKUP_COMMAND_UUID);
        if (commandDefinition != null) {
            unmapParamsThatUseCertifiedReferencesOfCustomDictionaryEntry(commandDefinition);
        }
    }

    /**
     * Works in two passes over one workflow. The first pass records, for each define-node
     * variable, the value of each removed reference property. The second pass reads those values
     * back, keyed by the variable name of a known mapped object on each matching command, so a
     * lookup only succeeds when that variable equals the define node's variable. Trace: a node
     * with variable q1 and volume property vol1 gives volumeMap {q1=vol1}. A matching command
     * whose Quota object has variable q1 and that has no Volume object then gains a Volume object
     * with variable vol1.
     */
    private void fixWorkflow(TabularWorkflow workflow) {
        Map<String, String> arrayMap = new HashMap<String, String>();
        Map<String, String> vfilerMap = new HashMap<String, String>();
        Map<String, String> qtreeMap = new HashMap<String, String>();
        Map<String, String> volumeMap = new HashMap<String, String>();

        //remove properties from the find chart nodes that use the certified references
        //keep the information on the relevant references for the command parameter mapped objects
        for (FindChart findChart : workflow.getFindCharts()) {
            for (FindChartNode findChartNode : findChart.getNodes()) {
                if (!(findChartNode instanceof DefineNode)) {
                    continue;
                }
                DefineNode defineNode = (DefineNode) findChartNode;

                // A null map leaves that property kind on the node. The maps passed for each entry
                // here must match those passed for its command in the second switch, or the
                // recorded values are never read.
                switch (defineNode.getDictionaryEntry().getUuid()) {
                    case Q8_BACKUP_DICTIONARY_UUID:
                        removePropertiesFromDefineNode(defineNode, arrayMap, vfilerMap, volumeMap, qtreeMap);
                        break;
                    case NETAPP_IT_BACKUP_DICTIONARY_UUID:
                        removePropertiesFromDefineNode(defineNode, null, null, volumeMap, null);
                        break;
                    case SUNCORP_BACKUP_DICTIONARY_UUID:
                        removePropertiesFromDefineNode(defineNode, arrayMap, vfilerMap, null, null);
                    default:
                        break;
                }
            }
        }
        //set the required command parameter mapped objects
        for (Row row : workflow.getRows()) {
            for (CommandDetails command : row.getCommandDetailsList()) {
                if (command == null) {
                    continue;
                }
                // The object name looked up differs per command (Quota, ExportMount, Cifs Setup);
                // its variable is the key into the maps filled by the first pass.
                switch (command.getCommandUuid()) {
                    case Q8_BACKUP_COMMAND_UUID:
                        addNewCommandMappedObject(command, command.getCommandMappedObjectByObjectName("Quota").getVariableName(), arrayMap, vfilerMap, volumeMap, qtreeMap);
                        break;
                    case NETAPP_IT_BACKUP_COMMAND_UUID:
                        addNewCommandMappedObject(command, command.getCommandMappedObjectByObjectName("ExportMount").getVariableName(), null, null, volumeMap, null);
                        break;
                    case SUNCORP_BACKUP_COMMAND_UUID:
                        addNewCommandMappedObject(command, command.getCommandMappedObjectByObjectName("Cifs Setup").getVariableName(), arrayMap, vfilerMap, null, null);
                    default:
                        break;
                }
            }
        }

    }

    /**
     * The property names array, vfiler, volume and qtree line up with the object names Array,
     * VFiler, Volume and Qtree that addNewCommandMappedObject uses for the same map.
     */
    private void removePropertiesFromDefineNode(DefineNode defineNode, Map<String, String> arrayMap, Map<String, String> vfilerMap, Map<String, String> volumeMap, Map<String, String> qtreeMap) {
        if (arrayMap != null) {
            removePropertyFromDefineNode(defineNode, "array", arrayMap);
        }
        if (vfilerMap != null) {
            removePropertyFromDefineNode(defineNode, "vfiler", vfilerMap);
        }
        if (volumeMap != null) {
            removePropertyFromDefineNode(defineNode, "volume", volumeMap);
        }
        if (qtreeMap != null) {
            removePropertyFromDefineNode(defineNode, "qtree", qtreeMap);
        }
    }

    /**
     * Adds at most one mapped object per non-null map, and only when the command has no object of
     * that name yet. Existing mappings are therefore kept, and a rerun adds no duplicates. The
     * variable passed is whatever the map holds for nodeVariable, which is null if the first pass
     * recorded nothing under it.
     */
    private void addNewCommandMappedObject(CommandDetails command, String nodeVariable, Map<String, String> arrayMap, Map<String, String> vfilerMap, Map<String, String> volumeMap, Map<String, String> qtreeMap) {
        //array
        if (arrayMap != null && command.getCommandMappedObjectByObjectName("Array") == null) {
            addCommandMappedObject(command, "b5bb532a-5c0b-4574-86e4-4aace343a653", arrayMap.get(nodeVariable), "Array");
        }
        //vfiler
        if (vfilerMap != null && command.getCommandMappedObjectByObjectName("VFiler") == null) {
            addCommandMappedObject(command, "610cace9-4eef-4f4c-9164-c8513dbd27cc", vfilerMap.get(nodeVariable), "VFiler");
        }
        //volume
        if (volumeMap != null && command.getCommandMappedObjectByObjectName("Volume") == null) {
            addCommandMappedObject(command, "2ccb2fbd-9dd9-45ad-97b5-9d65c8c92026", volumeMap.get(nodeVariable), "Volume");
        }
        //qtree
        if (qtreeMap != null && command.getCommandMappedObjectByObjectName("Qtree") == null) {
            addCommandMappedObject(command, "72aac535-b38c-40b3-a4f5-848243200abb", qtreeMap.get(nodeVariable), "Qtree");
        }
    }

    /**
     * Records the property's value under the node's variable and removes the property from the
     * node. A null value records nothing. A later node with the same variable overwrites the
     * earlier value.
     */
    private void removePropertyFromDefineNode(DefineNode defineNode, String propertyName, Map<String, String> variablesMap) {
        Map<String, DefineNodeProperty> defineNodeProperties = getDefineNodePropertiesAsMap(defineNode);
        DefineNodeProperty property = defineNodeProperties.get(propertyName);
        if (property != null) {
            String referenceVariable = property.getValue();
            if (referenceVariable != null) {
                variablesMap.put(defineNode.getVariable(), referenceVariable);
            }
            defineNode.getDefineNodeProperties().remove(property);
        }
    }

    /*
     * remove the references used by custom dictionary entries that are certified
     */
    public void upgradeCustomDictionaryEntries() {
        // Only entries whose certification is NONE are edited; certified entries keep all their
        // properties.
        for (DictionaryEntry dictionaryEntry : dictionaryDao.getAll()) {
            if (Certification.NONE != dictionaryEntry.getCertification()) {
                continue;
            }
            List<DictionaryEntryProperty> toBeRemoved = new ArrayList<DictionaryEntryProperty>();
            List<DictionaryEntryProperty> dictionaryEntryProperties = dictionaryEntry.getDictionaryEntryProperties();
            for (DictionaryEntryProperty dictionaryEntryProperty : dictionaryEntryProperties) {
                // Every property that is not an ObjectAttribute is cast to ObjectReference. A
                // reference is dropped when the entry it points to has any certification other
                // than NONE.
                if (dictionaryEntryProperty instanceof ObjectAttribute) {
                    //don't care about attributes
                    continue;
                }
                ObjectReference reference = (ObjectReference) dictionaryEntryProperty;
                if (Certification.NONE != reference.getReferenceType().getCertification()) {
                    toBeRemoved.add(dictionaryEntryProperty);
                }
            }
            // Removal waits until the loop ends, because removing from the list while the for-each
            // iterates it would throw ConcurrentModificationException for the standard list types.
            if (!toBeRemoved.isEmpty()) {
                dictionaryEntryProperties.removeAll(toBeRemoved);
            }
        }
    }
}
