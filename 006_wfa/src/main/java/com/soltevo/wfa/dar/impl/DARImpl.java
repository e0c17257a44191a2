/*
 * Exports sets of workflow-system entities to DAR archives or directories and imports them back,
 * as a stateless bean working through injected DAOs and an entity manager. On export it widens the
 * requested set with pack members, category workflows and functions, then writes each exportable
 * entity to XML. A second pass writes the entities the marshaller listener collected, followed by
 * the pack descriptor, help content, a dependencies file and the manifest or jar. On import it
 * checks the signature first, then extracts the DAR: pack dependencies, help and toolkit folders,
 * and XSLT upgrades. It rejects unsigned NETAPP-certified content, enforces the pack's minimum
 * version, imports the entities and records pack membership. Last it installs help and toolkit
 * files from temporary directories.
 */
package com.soltevo.wfa.dar.impl;

import com.soltevo.wfa.cache.model.CacheQuery;
import com.soltevo.wfa.common.SetUtils;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.entity.Version;
import com.soltevo.wfa.common.io.ExecutionUtils;
import com.soltevo.wfa.common.license.WfaLicenseService;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.common.persistence.GlobalConfigException;
import com.soltevo.wfa.dar.DAR;
import com.soltevo.wfa.dar.DarDirectoryExtractor;
import com.soltevo.wfa.dar.DarException;
import com.soltevo.wfa.dar.DarExtractor;
import com.soltevo.wfa.dar.DarUtil;
import com.soltevo.wfa.dar.EntityImporter;
import com.soltevo.wfa.dar.JAXBWrapper;
import com.soltevo.wfa.dar.JarWrapper;
import com.soltevo.wfa.dar.ModularWorkflowImportChecker;
import com.soltevo.wfa.datasource.model.DataProviderType;
import com.soltevo.wfa.engine.category.Category;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.context.functions.FunctionDefinition;
import com.soltevo.wfa.engine.context.functions.FunctionsDao;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflow;
import com.soltevo.wfa.engine.workflow.table.TabularWorkflowDao;
import com.soltevo.wfa.finders.crud.SchemeDao;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.finders.model.policies.Policy;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.packs.DependencyGenerator;
import com.soltevo.wfa.packs.DependencyMismatchInfo;
import com.soltevo.wfa.packs.DependencyResolver;
import com.soltevo.wfa.packs.DependencyWrapper;
import com.soltevo.wfa.packs.EntityInfo;
import com.soltevo.wfa.packs.Pack;
import com.soltevo.wfa.packs.PackDao;
import com.soltevo.wfa.users.UsersDao;
import com.seldania.util.MapOfSets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Manages DAR file packaging. 
 * 
 */
@Stateless
public class DARImpl implements DAR {

    private static final Logger logger = Logger.getLogger(DARImpl.class);
    
    /** Certificate used for verifying DAR files. */
    private final String NETAPP_CERTIFICATE_RES = "/com/soltevo/wfa/dar/key/public.cert";

    /**
     * Supplies the uuid-to-object map that extraction resolves references against, and performs
     * the final persistence of imported entities.
     */
    @EJB
    private EntityImporter entityImporter;
    @EJB
    private TabularWorkflowDao tabularWorkflowDao;
    @EJB
    private SchemeDao schemeDao;
    @EJB
    private FunctionsDao functionsDao;
    @EJB
    private CategoryDao categoryDao;
    @EJB
    private UsersDao usersDao;
    @Resource
    protected SessionContext ctx;

    /**
     * Used for the lookup queries in getEntityInfoFromDb and for pack dependency resolution;
     * flushEntityManager flushes it on request.
     */
    @PersistenceContext(unitName = "wfa-dar")
    private EntityManager entityManager;
    
    /**
     * Source of the running software version and branch versions, which are written into exported
     * manifests and compared against a DAR's version on import.
     */
    @EJB
    private GlobalConfigDao globalConfigDao;
    
    @EJB
    private ModularWorkflowImportChecker modularWorkflowImportChecker;
    
    /**
     * The license state decides two things: whether signature checks are bypassed on import, and
     * which certification entities receive when they are exported.
     */
    @EJB
    protected WfaLicenseService wfaLicenseService;
    
    /**
     * Resolves pack members on export and stores pack membership and certification changes on
     * import.
     */
    @EJB 
    private PackDao packDao;

    /**
     * Export runs in fixed steps: widen the set, write the XML files, write the pack, help and
     * dependencies, then the manifest. A directory target receives loose files plus a manifest;
     * any other path receives a jar built from a temporary directory.
     */
    @Override
    public void exportDar(File file, Set<BaseEntity> entities) {
        if (logger.isDebugEnabled()) {
            logger.debug("Writing DAR, file '" + file + "' , data '" + entities + "'");
        }

        // go over all entities and add the adjacent entities
        Set<BaseEntity> data = addAdditionalReferencedEntities(entities);
        
        // When the widened set holds more than one Pack, the pack kept here is the last one
        // reached by iteration.
        boolean isPackExport = false;
        Pack pack = null;
        for(BaseEntity baseEntity : data) {
            if(baseEntity instanceof Pack) {
                isPackExport = true;
                pack = (Pack)baseEntity;
            }
        }
        
        // The pack is taken out of the general set so the marshal passes skip it; it is certified
        // and written on its own below, with the pack-export flag set.
        if(isPackExport) {
            data.remove(pack);
        }

        File outputDirectory;
        // A directory is written into directly; for a file target the XML is staged in a fresh
        // temporary directory and then packed into the jar.
        if (file.isDirectory()) {
            outputDirectory = file;
        } else {
            outputDirectory = ExecutionUtils.createTempDirectory();
        }

        // The same root-class set builds the JAXB context and is passed to the manifest writer, so
        // readers of the DAR see the classes used to write it.
        Set<Class<?>> classes = EntityImporterImpl.getAllRootClasses();
        JAXBWrapper jaxbWrapper = new JAXBWrapperImpl(classes);
        MarshallerNamingStrategy marshallerNamingStrategy = new MarshallerNamingStrategy();
        // The listener gathers entities referenced by the ones being marshalled; its results feed
        // the second pass below.
        MarshallerListener marshallerListener = new MarshallerListener(tabularWorkflowDao);
        Set<BaseEntity> entitiesNotExported = new HashSet<BaseEntity>();
        // First pass writes the widened set. Entities refused by isExportable are collected in
        // entitiesNotExported rather than written.
        Set<BaseEntity> actualDataExported = marshal(data, outputDirectory, jaxbWrapper,
                marshallerNamingStrategy, marshallerListener, null, entitiesNotExported, isPackExport);
        // Second pass writes the referenced entities, skipping any already in the first set. No
        // listener is passed here, so references reached from these entities are not collected
        // again; only one extra level is exported.
        actualDataExported.addAll(marshal(marshallerListener.getResults(), outputDirectory,
                jaxbWrapper, marshallerNamingStrategy, null, data, entitiesNotExported, isPackExport));
        
        if(isPackExport) {
            // The pack always goes through the pack-export branch of certifyIfAllowed, so on an
            // unlicensed system it becomes COMMUNITY.
            certifyIfAllowed(pack, isPackExport);
            new JAXBWrapperImpl(Pack.class).marshal(
                    new File(outputDirectory, marshallerNamingStrategy.generateXMLFileName(pack)), pack);
        }
                
        JarWrapper jarWrapper = new JarWrapperImpl();
        // Help folders are copied only for workflows that were actually written, not for ones
        // refused as already certified.
        copyHelpContentForExport(actualDataExported, outputDirectory);
        // Entities that could not be exported are turned into dependencies.xml, which importDar
        // later reads to require the packs holding them.
        generateDependencyFile(entitiesNotExported, outputDirectory);
              
        // Both branches stamp the manifest with the main software version and every branch
        // version, built by getAllBranchVersions.
        if (file.isDirectory()) {
            jarWrapper.writeManifest(outputDirectory.getAbsolutePath(), classes, 
                getAllBranchVersions(globalConfigDao.getSoftwareVersion()));
        } else {
            jarWrapper.write(file, outputDirectory.getAbsolutePath(), classes,
                getAllBranchVersions(globalConfigDao.getSoftwareVersion()));
        }
    }

    @Override
    public Set<BaseEntity> addAdditionalReferencedEntities(Set<BaseEntity> entities) {
        Set<BaseEntity> entitiesToExport = new HashSet<BaseEntity>();

        for (BaseEntity baseEntity : entities) {
            if (baseEntity instanceof Pack) {
                entitiesToExport.addAll(packDao.getPackMembers((Pack) baseEntity));
            } else if (baseEntity instanceof Category) {
                entitiesToExport.addAll(categoryDao.getAllWorkflowsByCategory((Category) baseEntity));
            }
            entitiesToExport.add(baseEntity);

        }

        // Selecting any FunctionDefinition or Policy pulls in every stored function; otherwise
        // only functions used by workflows are added.
        if (shouldAddAllFunctions(entities)) {
            entitiesToExport.addAll(functionsDao.getAll());
        } else {
            // The scan runs over the widened set, so workflows that arrived through a pack or
            // category also contribute their functions.
            entitiesToExport.addAll(addFunctionsUsedInWorkflows(entitiesToExport));
        }

        return entitiesToExport;
    }

    /**
     * Get all functions used by the given workflow(s).
     *
     * @param entities entities whose workflows are inspected
     */
    private Set<FunctionDefinition> addFunctionsUsedInWorkflows(Set<BaseEntity> entities) {
        Set<FunctionDefinition> functionsUsedInWorkflows = new HashSet<FunctionDefinition>();
        for (BaseEntity baseEntity : entities) {
            if (baseEntity instanceof TabularWorkflow) {
                for (FunctionDefinition functionDefinition : tabularWorkflowDao.getAllWorkflowFunctions((TabularWorkflow) baseEntity)) {
                    functionsUsedInWorkflows.add(functionDefinition);
                }
            }
        }
        return functionsUsedInWorkflows;
    }

    /**
     * True as soon as one FunctionDefinition or Policy is found; an empty set yields false.
     */
    private boolean shouldAddAllFunctions(Set<BaseEntity> entities) {
        for (BaseEntity baseEntity : entities) {
            if (baseEntity instanceof FunctionDefinition || baseEntity instanceof Policy) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The entities passed in are the ones refused for export; the generator resolves which packs
     * hold them and the result is written as dependencies.xml in the export directory.
     */
    private void generateDependencyFile(Set<BaseEntity> dependentEntitiesThatBelongsToPack, File targetDir) {
        DependencyGenerator dependencyGenerator = new DependencyGenerator(packDao, dependentEntitiesThatBelongsToPack);
        DependencyWrapper dependencyWrapper = dependencyGenerator.generateAllDependencies();
        File dependencyFile = new File(targetDir, "dependencies.xml");
        JAXBWrapper jaxbWrapper = new JAXBWrapperImpl(DependencyWrapper.class);
        jaxbWrapper.marshal(dependencyFile, dependencyWrapper);
    }

    /**
     * The workflow-help folder is created even when no exported workflow has help, so every export
     * contains it. Each workflow's help folder is copied under its own directory name, and a copy
     * failure aborts the export with a DarException.
     */
    private void copyHelpContentForExport(Set<BaseEntity> data, File targetDir) {
        File helpRootDir = ExecutionUtils.getWorkflowHelpDir();
        File workflowHelpDir = new File(targetDir, "workflow-help");
        if (!workflowHelpDir.exists()) {
            workflowHelpDir.mkdir();
        }

        for (BaseEntity baseEntity : data) {
            if (baseEntity instanceof TabularWorkflow && ((TabularWorkflow) baseEntity).hasHelpContent()) {
                File workflowHelpSrcDir = new File(helpRootDir, ((TabularWorkflow) baseEntity).getWorkflowHelpDirName());
                File workflowHelpDestDir = new File(workflowHelpDir, ((TabularWorkflow) baseEntity).getWorkflowHelpDirName());
                try {
                    FileUtils.copyDirectory(workflowHelpSrcDir, workflowHelpDestDir);
                } catch (IOException e) {
                    throw new DarException("Failed to export the help content for " + baseEntity.getName() + "' workflow.", e);
                }
            }
        }
    }
    
    /**
     * Installs the PowerShell module and Perl folders from an extracted DAR. A DAR with no toolkit
     * folder is ignored without error.
     */
    private void importToolkits(File toolkitParentDir) {
        File toolkitDir = new File(toolkitParentDir, "toolkit");
        if (!toolkitDir.exists()) {
            return;
        }

        File poshDirInDar = new File(toolkitParentDir, "toolkit/POSH/Modules");
        File perlDirInDar = new File(toolkitParentDir, "toolkit/perl");

        // The two arrays are paired by index: entry 0 copies PowerShell modules and entry 1 copies
        // Perl libraries into the matching runtime directories.
        File[] srcDirArr = new File[2];
        File[] destDirArr = new File[2];

        srcDirArr[0] = poshDirInDar;
        destDirArr[0] = ExecutionUtils.getPOSHToolkitDir();

        srcDirArr[1] = perlDirInDar;
        destDirArr[1] = ExecutionUtils.getPerlToolkitDir();
        
        boolean isCopySuccessful = com.soltevo.wfa.common.io.FileUtils.safeDirCopy(srcDirArr, destDirArr);
        
        // A false result from the directory copy becomes an exception telling the user to retry
        // once no workflow is running.
        if (!isCopySuccessful) {
            throw new DarException("Failed to copy toolkits. Retry operation after making sure there are no workflows in execution.");            
        }
        
        // On Windows, each Perl library folder from the DAR is appended to the PERL5LIB system
        // property, but only when that property is already set.
        if (SystemUtils.IS_OS_WINDOWS) {
            String perlLibKey = "PERL5LIB";
            String perlLibValue = System.getProperty(perlLibKey);
            
            if (perlLibValue != null) {
                File[] perlFilesInDar = perlDirInDar.listFiles(); 

                if (perlFilesInDar != null) { 
                    for (File file : perlFilesInDar) {
                        if (file.isDirectory()) {
                            // The property is read again on each pass, so folders appended earlier
                            // in this loop are seen by the contains check.
                            perlLibValue = System.getProperty(perlLibKey);
                            // The check is a plain substring match on the folder name. A folder
                            // named "Util" is skipped if the current value already contains "Util"
                            // anywhere, for example inside "MyUtils".
                            if (!perlLibValue.contains(file.getName())) {
                                System.setProperty(perlLibKey, perlLibValue + File.pathSeparator + new File(ExecutionUtils.getPerlToolkitDir(), file.getName()).getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies each extracted help folder into the live help directory; a DAR without a
     * workflow-help folder is a no-op.
     */
    private void importHelpContent(File helpContent) {
        File helpRootDir = ExecutionUtils.getWorkflowHelpDir();
        File workflowHelpDir = new File(helpContent, "workflow-help");
        if (!workflowHelpDir.exists()) {
            return;
        }

        // Copy the help content.
        try {
            for (File helpDir : workflowHelpDir.listFiles()) {
                // Only folders with the TabularWorkflow_ prefix are installed; other entries under
                // workflow-help are ignored.
                if (helpDir.getName().startsWith("TabularWorkflow_")) {
                    File helpDestDir = new File(helpRootDir, helpDir.getName());
                    // The existing folder is deleted first, so files from an older copy of the
                    // same workflow's help do not remain beside the new ones.
                    if (helpDestDir.exists()) {
                        FileUtils.deleteDirectory(helpDestDir);
                    }
                    FileUtils.copyDirectory(helpDir, helpDestDir);
                }
            }
        } catch (IOException e) {
            throw new DarException("Failed to import the help content from the DAR file.", e);
        }
    }

    /**
     * Turns each branch version into a manifest key by prefixing "dar-" and replacing dots with
     * dashes; branch "4.2" with value "4.2.0" becomes "dar-4-2" -> "4.2.0". The main version goes
     * under the DAR_VERSION key.
     */
    private Map<String, String> getAllBranchVersions(String mainBranchDarVersion) {
        Map<String, String> branchVersions = new HashMap<String, String>();
        
        for (Map.Entry<String, String> version : globalConfigDao.getBranchSoftwareVersions().entrySet()) {
            String key = "dar-" + version.getKey().replace(".", "-");
            branchVersions.put(key, version.getValue());
        }
        branchVersions.put(DarUtil.DAR_VERSION.toString(), mainBranchDarVersion);
        
        return branchVersions;
    }

    /**
     * Verify digest of given file
     * @param darFile file to check
     * @return true if verified
     */
    private boolean verifyDigests(File darFile) {
        // On a system where isNetAppLicensed is true, every file counts as verified, so NETAPP
        // content can be imported without a signature.
        if (wfaLicenseService.isNetAppLicensed()) {
            return true;
        }

        // A directory DAR carries no jar signature, so it always counts as unverified; the caller
        // then rejects it only if it holds NETAPP content.
        if (darFile.isDirectory()) {
            return false;
        }

        try {

            Certificate certificate;
            // The X.509 certificate is read from a classpath resource. Any failure while loading
            // or parsing it becomes a DarException without the cause attached.
            try (InputStream certificateStream = this.getClass().getResourceAsStream(NETAPP_CERTIFICATE_RES)) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                certificate = cf.generateCertificate(certificateStream);
            } catch (Exception e) {
                throw new DarException("Could not load NetApp certificate.");
            }

            JarWrapper jarWrapper = new JarWrapperImpl();
            // The jar wrapper checks the file's signed digests against this certificate. A
            // SecurityException from the check means a tampered entry, and an IOException means
            // the file could not be read.
            return jarWrapper.verifyDigests(darFile, certificate);
        } catch (SecurityException se) {
            throw new DarException("The DAR file contains tampered files.", se);
        } catch (IOException ioe) {
            throw new DarException("Could not read the provided DAR file.", ioe);
        }
    }

    @Override
    public Set<BaseEntity> importDar(File file) {
        return importDar(file, true, true);
    }

    @Override
    public Set<BaseEntity> importDar(File file, boolean runXSLTTransforms, boolean updateCacheTables) {
        return importDar(file, runXSLTTransforms, updateCacheTables, false);
    }

    @Override
    public Set<BaseEntity> importDar(File file, boolean runXSLTTransforms, boolean updateCacheTables, boolean ignoreVerifyDigests) {
        if (logger.isDebugEnabled()) {
            logger.debug("Importing DAR, file '" + file + "'");
        }

        /** 
         * Note: the digest is verified before the dar is extracted,
         * transformed and imported.
         */ 
        boolean isSignValidated = ignoreVerifyDigests || verifyDigests(file);

        // One map serves both extraction and import, so entities parsed from the DAR resolve their
        // references to objects already stored under the same uuid.
        Map<String, Object> uuidToObjectMap = entityImporter.getObjectsByUuidAsMap();
        // Help and toolkit folders are first extracted into these temporary directories and only
        // installed after the entities are imported.
        File extractedHelpContentDir = ExecutionUtils.createTempDirectory();
        File extractedToolkitDir = ExecutionUtils.createTempDirectory();

        Set<BaseEntity> entities = extractDar(file, uuidToObjectMap, extractedHelpContentDir, extractedToolkitDir, runXSLTTransforms);

        // Unsigned DARs, or signature checks skipped by the caller's flag, may still be imported
        // when they hold no NETAPP-certified entities.
        if (containsNetAppContent(entities) && !isSignValidated) {
            throw new DarException("The dar file contains NetApp certified content which is not signed by NetApp.");
        }
        

        // The pack descriptor is read straight from the DAR file; a DAR without one yields null
        // and skips all the pack steps below.
        Pack pack = DarUtil.retrievePackDetails(file);

        // If the pack has community certification, then all entities in the pack (except categories) get that certification
        if (pack != null && pack.getCertification() == Certification.COMMUNITY) {
            changeCertificationForEntities(entities, Certification.COMMUNITY);
        }
        
        // Pre-shipped packs have a minimum importable version. If the base is "2.1.0" and the
        // DAR's pack is "2.0.3", compareTo is positive and the import is refused. Packs missing
        // from the map are not checked.
        if(pack != null) {
            String packUuid = pack.getUuid();
            Map<String, String> uuidVersionMap;
            try {
                uuidVersionMap = DarUtil.getPreCannedPackBaseVersions();
            } catch(Exception e) {
                logger.info("Failed to find pre-shipped pack versions properties file (compile time).");
                uuidVersionMap = Collections.emptyMap();
            }
            if(uuidVersionMap.containsKey(packUuid)) {
                String corePackBaseVersion = uuidVersionMap.get(packUuid);
                String packVersion = pack.getVersion();
                if(new Version(corePackBaseVersion).compareTo(new Version(packVersion)) > 0) {
                    throw new DarException("Failed to import pack of version " + packVersion + ". Minimum supported version of this pack for import is " + corePackBaseVersion);
                }
            }
        }
        
        entityImporter.importEntities(entities, uuidToObjectMap, updateCacheTables);
                
        // The pack is saved only after importEntities returns, so a failed entity import never
        // leaves a pack record behind.
        if (pack != null) {
            persistPack(pack, entities);
        }
        
        tabularWorkflowDao.clearOrphans();

        // Import & delete the tmp help content and toolkit.
        importHelpContent(extractedHelpContentDir);
        importToolkits(extractedToolkitDir);

        // Failure to delete the temporary directories is only logged; the import still counts as
        // successful and returns its entities.
        try {
            FileUtils.deleteDirectory(extractedHelpContentDir);
            FileUtils.deleteDirectory(extractedToolkitDir);
        } catch (IOException e) {
            logger.error("Failed to delete temporary directory used for extracting dar file.");
        }

        return entities;
    }
    
    /**
     * Drops private finders and filters, keeping every other entity; pack membership and the
     * dependent-entity listing never include the private ones.
     */
    private Set<BaseEntity> filterPrivateEntities(Set<BaseEntity> entities) {
        Set<BaseEntity> result = new HashSet<>(CollectionUtils.select(entities, new Predicate() {
            @Override
            public boolean evaluate(Object o) {
                if (o instanceof Finder && ((Finder) o).isPrivateFinder()) {
                    return false;
                }
                if (o instanceof Filter && ((Filter) o).isPrivateFilter()) {
                    return false;
                }
                return true;
            }
        }));
        return result;                    
    }
    
    /**
     * Stores the pack's members, merges with any stored copy of the same pack, resets
     * certification on members the new version dropped, and saves the pack.
     */
    private void persistPack(Pack pack, Set<BaseEntity> entities) {
        packDao.setPackMembers(pack, filterPrivateEntities(entities));

        // Reusing the stored id makes save update the existing pack rather than add a second row,
        // and the portal flag keeps its stored value rather than the DAR's.
        Pack packFromDb = packDao.getByUuid(pack.getUuid());
        if (packFromDb != null) {
            pack.setId(packFromDb.getId());
            pack.setShowWorkflowsInPortal(packFromDb.isShowWorkflowsInPortal());

            // Entities listed in the stored pack but not in the imported one are orphaned by this
            // import. For example, stored {A,B,C} minus imported {A,B} leaves C.
            List<EntityInfo> orphanedEntities = (List<EntityInfo>) CollectionUtils.subtract(packFromDb.getEntityInfoList(), pack.getEntityInfoList());
            MapOfSets<String, BaseEntity> entitiesByClass = packDao.getSpecifiedPackMembersByClass(orphanedEntities);
            // Orphans are reset to NONE only if some pack still contains them and they are not
            // categories; the others keep their current certification.
            List<BaseEntity> orphanedPackMembers = (List<BaseEntity>) CollectionUtils.select(entitiesByClass.getValuesSet(), new Predicate() {
                @Override
                public boolean evaluate(Object o) {
                    BaseEntity baseEntity = (BaseEntity) o;
                    
                    // keep only orphaned entities that are still contained in some pack
                    if (CollectionUtils.isEmpty(packDao.getPacksContainingEntity(baseEntity))) {
                        return false;
                    }
                    
                    if (baseEntity instanceof Category) {
                        return false;
                    }
                    
                    return true;
                }
            });
            // set the NONE certification to all the orphaned entities
            changeCertificationForEntities(orphanedPackMembers, Certification.NONE);
        }
        
        // A community pack is locked to the importing user, matching what
        // changeCertificationForEntities does for its members.
        if(pack.getCertification() == Certification.COMMUNITY) {
            pack.setLockedBy(usersDao.getCurrentUser().getName());
        }
        packDao.save(pack);
    }
    
    /**
     * Categories are never changed. Any certification other than NONE also locks the entity to the
     * current user, while NONE leaves an existing lock in place.
     */
    private void changeCertificationForEntities(Collection<BaseEntity> entityList, Certification newCertification) {
        for(BaseEntity baseEntity : entityList) {
            if(!(baseEntity instanceof Category)) {
                baseEntity.setCertification(newCertification);
                if(newCertification != Certification.NONE) {
                    baseEntity.setLockedBy(usersDao.getCurrentUser().getName());
                }
            }
        }
    }

    @Override
    public Set<BaseEntity> listDar(File file) {
        boolean isSignValidated = verifyDigests(file);
        Set<BaseEntity> entities = extractDar(file, entityImporter.getObjectsByUuidAsMap(), true);
        if (containsNetAppContent(entities) && !isSignValidated) {
            throw new DarException("The dar file contains NetApp certified content which is not signed by NetApp.");
        }
        return entities;
    }

    /**
     * Categories and uuids in INTERNAL_ENTITY_UUIDS are ignored, so a DAR whose only NETAPP
     * entities are of those kinds needs no signature.
     */
    private boolean containsNetAppContent(Set<BaseEntity> entities) {
        for (BaseEntity entity : entities) {
            if ((entity instanceof Category) || (entity.getCertification() != Certification.NETAPP)) {
                continue; //skip
            }
            if (DarUtil.INTERNAL_ENTITY_UUIDS.contains(entity.getUuid())) {
                continue;//skip
            }
            //at least one entity containing NetApp content
            return true;
        }
        return false;
    }

    private Set<BaseEntity> extractDar(File file, Map<String, Object> uuidToObjectMap, boolean runXSLTTransforms) {
        return extractDar(file, uuidToObjectMap, null, null, runXSLTTransforms);
    }

    /**
     * Help and toolkit folders are extracted only when a target directory is given; listDar passes
     * null for both. Unmet pack dependencies abort before anything else is extracted.
     */
    private Set<BaseEntity> extractDar(File darFile, Map<String, Object> uuidToObjectMap, File helpContentDir, File toolkitDir, boolean runXSLTTransforms) {
        logger.debug("Extracting DAR, file '" + darFile + "'");
        Set<BaseEntity> result = Collections.emptySet();

        DarExtractor darExtractor = DarUtil.getDarExtractor(darFile);

        try {
            //verify that given dar has all the pack dependencies satisfied
            List<DependencyMismatchInfo> dependencyMismatchInfoList = handlePackDependenciesFromDar(darExtractor);
            // The resolver's list may also contain met dependencies; only unmet ones are added to
            // the message, and the exception is thrown only if at least one is unmet.
            if (dependencyMismatchInfoList != null && dependencyMismatchInfoList.size() != 0) {
                StringBuilder stringBuilder = new StringBuilder("The following packs with necessary versions are missing on WFA. Aborting.. \n");
                boolean isPackDependencyMet = true;
                for (DependencyMismatchInfo dependencyMismatchInfo : dependencyMismatchInfoList) {
                    if (!dependencyMismatchInfo.isDependencyMet()) {
                        isPackDependencyMet = false;
                        stringBuilder.append("Name : " + dependencyMismatchInfo.getExpectedPackDetails().getName() + ", Version : " + dependencyMismatchInfo.getExpectedPackDetails().getVersion() + ", Certification : " + dependencyMismatchInfo.getExpectedPackDetails().getCertification() + " \n");
                    }
                }
                if (!isPackDependencyMet)   // if false, then pack dependencies are unmet.
                {
                    throw new DarException(stringBuilder.toString());
                }
            }

            // Extract the help content from the DAR file.
            if (null != helpContentDir) {
                darExtractor.extractDir("workflow-help", helpContentDir);
            }
            
            //extract toolkit from the the DAR file.
            if (null != toolkitDir) {
                darExtractor.extractDir("toolkit", toolkitDir);
            }
            
            // During install or upgrade no software version may be stored, so a fixed placeholder
            // string is compared instead of failing.
            String softwareVersion;
            try {
                softwareVersion = globalConfigDao.getSoftwareVersion();
            } catch (GlobalConfigException e) { //use for Import during install/upgrade softwareVersion is not found. set to not null
                softwareVersion = "notDarVersion";
            }
            Manifest manifest = darExtractor.getManifest();
            String darVersion = (String) manifest.getMainAttributes().get(DarUtil.DAR_VERSION);
            
            // apply xsl transforms on the dar entries if dar version is lesser than or equal to the software version
            if (softwareVersion.compareToIgnoreCase(darVersion) >= 0 && runXSLTTransforms) {
                DarExtractor transformedDar = applyXSLTTransformation(darExtractor, darVersion);
                // The original extractor is closed as soon as the transformed copy replaces it;
                // the finally block then closes the replacement.
                darExtractor.close();
                darExtractor = transformedDar;
            }
            
            result = DarUtil.extractEntities(darExtractor, uuidToObjectMap);
        } catch (IOException e) {
            throw new DarException("Failed to read provided DAR file '" + darFile + "'", e);
        } finally {
            try {
                darExtractor.close();
            } catch (Exception ignore) {/* Intentional */}
        }
        
        // The modular-workflow compatibility check runs on the extracted entities after the
        // extractor is closed, and can still reject them.
        modularWorkflowImportChecker.checkModularWorkflowIncompatibilities(result);
        return result;
    }

    /**
     * Verify, based on the dependencies file in the given DAR, whether
     * all the needed packs are installed in WFA or not.
     *
     * @param darExtractor extractor of the DAR
     * @return the dependency resolution results, empty if the DAR has no dependencies file
     */
    private List<DependencyMismatchInfo> handlePackDependenciesFromDar(DarExtractor darExtractor) throws IOException, DarException {

        InputStream inputStream = darExtractor.getEntityInputStream("dependencies.xml");
        if (inputStream == null) {
            return new ArrayList<DependencyMismatchInfo>();
        }

        try {
            JAXBWrapper jaxbWrapper = new JAXBWrapperImpl(DependencyWrapper.class);
            DependencyWrapper dependencyWrapper = (DependencyWrapper) jaxbWrapper.unmarshal(inputStream, null);
            // Resolution compares each declared pack, with its name, version and certification,
            // against the packs stored through packDao and the entity manager.
            DependencyResolver dependencyResolver = new DependencyResolver(packDao, entityManager, dependencyWrapper);
            return dependencyResolver.resolveDependencies();

        } finally {
            inputStream.close();
        }
    }

    @Override
    public Map<String, String> getEntityInfo(BaseEntity importedEntity) {
        Map<String, String> entityInfo = new HashMap<String, String>();
        BaseEntity baseEntityFromDb = getEntityInfoFromDb(importedEntity);

        if (baseEntityFromDb == null && importedEntity instanceof Scheme && importedEntity.getName().equals(
                "playground")) {
            baseEntityFromDb = schemeDao.getByName("playground");
        }

        if (baseEntityFromDb == null) {
            entityInfo.put("state", "New");
            entityInfo.put("version", "NA");
        } else {
            entityInfo.put("state", "Existing");
            entityInfo.put("version", baseEntityFromDb.getVersion());
        }

        return entityInfo;
    }

    @Override
    public BaseEntity getEntityInfoFromDb(BaseEntity importedEntity) {
        Query query;
        if (importedEntity instanceof TabularWorkflow) {
            query = entityManager.createQuery("FROM TabularWorkflow AS w WHERE w.uuid = :uuid AND w.deleted = 0");
            query.setParameter("uuid", importedEntity.getUuid());
        } else if (importedEntity instanceof CacheQuery) {
            CacheQuery cacheQuery = (CacheQuery) importedEntity;

            // Only the first data provider type of the cache query is used in the lookup, so the
            // match ignores the uuid of the cache query itself.
            String dataProviderTypeUUID = ((DataProviderType) cacheQuery.getDataProviderTypes().iterator().next()).getUuid();
            String dictionaryEntryUUID = cacheQuery.getDictionaryEntry().getUuid();

            String queryString = "SELECT cq.* FROM wfa.cache_query AS cq\n"
                    + "JOIN wfa.dictionary_entry AS de\n"
                    + "JOIN wfa.data_provider_type AS dpt\n"
                    + "JOIN wfa.cache_query_data_provider_type AS cqdpt\n" + "WHERE de.UUID = ?1"
                    + "\n"
                    + "AND dpt.UUID = ?2" + "\n"
                    + "AND cq.dictionary_entry_id = de.id\n"
                    + "AND cq.id = cqdpt.cache_query_id\n"
                    + "AND dpt.id = cqdpt.data_provider_type_id";
            query = entityManager.createNativeQuery(queryString, CacheQuery.class);
            query.setParameter(1, dictionaryEntryUUID);
            query.setParameter(2, dataProviderTypeUUID);
        } else {
            // The JPQL entity name comes from the class's simple name, so this branch needs every
            // other importable type to be mapped under that name.
            query = entityManager.createQuery("FROM " + importedEntity.getClass().getSimpleName() + " AS be WHERE be.uuid = :uuid");
            query.setParameter("uuid", importedEntity.getUuid());
        }
        // At most one row is read; for cache queries with several matches, which one comes back
        // depends on the database.
        query.setMaxResults(1);
        List resultList = query.getResultList();

        /* To prevent custom user content from overwriting netapp certified content. */
        if (!resultList.isEmpty() && importedEntity.getCertification() != Certification.NETAPP && ((BaseEntity) resultList.get(0)).getCertification() == Certification.NETAPP) {
            String displayName = importedEntity.getDisplayName();
            if(!(importedEntity instanceof Category)) {
                throw new DarException("Could not import " + displayName + " '" + importedEntity.getName()
                    + "', a certified " + displayName + " already exists with the same internal ID. "
                        + "Certified "+ displayName+"s cannot be overwritten.");
            }          
        }

        return resultList.isEmpty() ? null : (BaseEntity) resultList.get(0);
    }

    @Override
    public List<DependencyMismatchInfo> verifyPackDependencies(File darFile) {
        logger.debug("Verifying dependencies for DAR, file '" + darFile + "'");
        try (DarExtractor darExtractor = DarUtil.getDarExtractor(darFile)) {
            return handlePackDependenciesFromDar(darExtractor);
        } catch (IOException e) {
            throw new DarException("Failed to read provided DAR file '" + darFile + "'", e);
        }
    }

    @Override
    public void flushEntityManager(){
        entityManager.flush();
    }

    private void closeJarFile(JarFile jarFile) {
        if (jarFile != null) {
            try {
                jarFile.close();
            } catch (IOException e) {
                logger.error("Failed to close JAR file", e);
            }
        }
    }

    /**
     * NETAPP and COMMUNITY entities are never exported. PS entities are refused only on a system
     * where isNetAppLicensed is true. Everything else, including NONE, is exported.
     */
    boolean isExportable(BaseEntity baseEntity) {
        /* Entity is certified by NetApp or Community */
        if (baseEntity.getCertification() == Certification.NETAPP || baseEntity.getCertification() == Certification.COMMUNITY) {
            return false;
        } else if (wfaLicenseService.isNetAppLicensed() && baseEntity.getCertification() == Certification.PS) {
            return false;
        }
        return true;
    }

    /**
     * Given any BaseEntity, this method decides which certification it gets on export
     * and marks it.
     * <p/>
     * NETAPP if the system is NetApp licensed, PS if it is PS licensed,
     * COMMUNITY for a pack export otherwise. Categories are left unchanged.
     *
     * @param baseEntity is any of the BaseEntity. Eg: Workflow, Finder
     * @param isPackExport is export action is for pack or not.
     */
    void certifyIfAllowed(BaseEntity baseEntity, boolean isPackExport) {
        if(baseEntity instanceof Category) {
            return;
        }
        
        /* Entity can be made as NETAPP if it is about to be exported and the system is currently licensed */
        if (wfaLicenseService.isNetAppLicensed()) {
            baseEntity.setCertification(Certification.NETAPP);
        } else if(wfaLicenseService.isPsLicensed()){
            baseEntity.setCertification(Certification.PS);
        } else if (isPackExport) {
            baseEntity.setCertification(Certification.COMMUNITY);
        }
    }

    /**
     * Wrapper method for certifyIfAllowed(BaseEntity baseEntity, boolean isPackExport)
     * @param baseEntity entity to certify
     */
    void certifyIfAllowed(BaseEntity baseEntity) {
        certifyIfAllowed(baseEntity, false);
    }
    
    /**
     * Apply available XSL stylesheet to DAR file and return new File extractor
     * 
     * @param darExtractor extractor of the DAR to transform
     * @return the transformed DarExtractor
     * @throws IOException 
     */
    private DarExtractor applyXSLTTransformation(DarExtractor darExtractor, String darVersion) throws IOException {
        // Each entry is transformed in sorted name order into a fresh temporary directory, which
        // then becomes a directory DAR with a new manifest.
        DARTransformer darTransformer = new DARTransformer();
        List<String> darEntries = darExtractor.getEntityNames();
        Collections.sort(darEntries);
        File temporaryDirectory = ExecutionUtils.createTempDirectory();
        for(String darEntry : darEntries) {
            try (InputStream inputStream = darExtractor.getEntityInputStream(darEntry)) {
                // The transformer receives the entry name, its content, the output directory path
                // and the DAR's original version, and returns the content to write.
                InputStream result = darTransformer.transform(darEntry, inputStream, temporaryDirectory.getAbsolutePath(), darVersion);                
                // Each output path is checked by resolveEntryFile before anything is written to
                // it.
                FileUtils.copyInputStreamToFile(result, resolveEntryFile(temporaryDirectory, darEntry));
            }
        }
        return createDarFile(temporaryDirectory, darVersion);
    }

    /**
     * Rejects entry names whose canonical path leaves the base directory. "a/b.xml" resolves
     * inside it, while "../x.xml" resolves to the parent and is refused with a DarException.
     */
    private File resolveEntryFile(File baseDir, String entryName) throws IOException {
        File base = baseDir.getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            throw new DarException("Invalid entry '" + entryName + "' in DAR file.");
        }
        return target;
    }
    
    /**
     * Write a manifest into the given DAR directory and return an extractor for it
     * 
     * @param darDirectory directory holding the DAR entries
     * @return extractor for the directory
     * @throws IOException 
     */
    private DarExtractor createDarFile(File darDirectory, String version) throws IOException {
        // The new manifest records only DAR_VERSION, set to the original DAR version, plus the
        // root classes; branch versions are not carried over.
        Set<Class<?>> classes = EntityImporterImpl.getAllRootClasses();
        JarWrapper jarWrapper = new JarWrapperImpl();
        Map<String, String> precannedVersions = new HashMap<>();
        precannedVersions.put(DarUtil.DAR_VERSION.toString(), version);
        jarWrapper.writeManifest(darDirectory.getAbsolutePath(), classes, precannedVersions);
        return new DarDirectoryExtractor(darDirectory);
    }
    
    /**
     * Writes each entity not in entitiesToIgnore as its own XML file when isExportable allows it,
     * and records refused ones in the shared entitiesNotExported set. Returns only the entities
     * actually written.
     */
    private Set<BaseEntity> marshal(Set<BaseEntity> baseEntities, File tempDirectory, JAXBWrapper jaxbWrapper,
            MarshallerNamingStrategy marshallerNamingStrategy, MarshallerListener marshallerListener,
            Set<BaseEntity> entitiesToIgnore, Set<BaseEntity> entitiesNotExported, boolean isPackExport) {
        Set<BaseEntity> exportedEntities = new HashSet<>();
        for (BaseEntity baseEntity : baseEntities) {
            if (entitiesToIgnore != null && entitiesToIgnore.contains(baseEntity)) {
                continue;
            }
            if (isExportable(baseEntity)) {
                String xmlFileName = marshallerNamingStrategy.generateXMLFileName(baseEntity);
                // The entity is certified before it is written, so the XML carries the new
                // certification. The entity object itself is changed too, not just its exported
                // copy.
                certifyIfAllowed(baseEntity, isPackExport);
                // The listener may be null, as in exportDar's second pass; the result then
                // contains only the entities given, without collecting their references.
                jaxbWrapper.marshal(new File(tempDirectory, xmlFileName), baseEntity, marshallerListener);
                exportedEntities.add(baseEntity);
            } else {
                entitiesNotExported.add(baseEntity);
            }
        }
        return exportedEntities;
    }
    
    @Override
    public Set<BaseEntity> getDependentEntities(BaseEntity baseEntity) {
        Set<BaseEntity> result = new HashSet<>();
        result.addAll(addAdditionalReferencedEntities(SetUtils.asSet(new BaseEntity[]{baseEntity})));
        MarshallerListener marshallerListener = new MarshallerListener(tabularWorkflowDao,true);
        for(BaseEntity entity : result) {
            marshallerListener.beforeMarshal(entity);
        }
        // The second round iterates over a copy of the results, so the listener can record further
        // entities while it runs; references two levels deep are included.
        for(BaseEntity entity : new ArrayList<>(marshallerListener.getResults())) {
            marshallerListener.beforeMarshal(entity);
        }
        result.addAll(marshallerListener.getResults());
        return filterPrivateEntities(result);
    }
}
