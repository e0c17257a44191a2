/*
 * Installs a SessionUtil whose EJB lookup hands out dynamic proxies, then injects them into a
 * DARImpl. It exports a pack with one Scheme member to a temporary .dar and checks each thing
 * import reads back: the manifest versions, the pack details, the extracted entities and the
 * dependency check. Proxy answers come from the answers map, so it must be filled before exportDar
 * runs.
 */
package com.soltevo.wfa.dar.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.common.license.WfaLicenseService;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;
import com.soltevo.wfa.dar.DarUtil;
import com.soltevo.wfa.finders.model.scheme.Scheme;
import com.soltevo.wfa.packs.Pack;
import com.soltevo.wfa.packs.PackDao;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A pack exported by DARImpl on an unlicensed system, read back the way import reads a DAR. The
 * beans DARImpl and its helpers inject answer from the maps below; other calls return empty values.
 */
class DarExportImportTest {

    @TempDir
    Path temp;

    /**
     * Keyed by method name alone, so an answer applies to every proxied interface and every
     * overload that has that name.
     */
    private final Map<String, Object> answers = new HashMap<>();

    /**
     * Checks the answers map first, then falls back by return type. Set is tested before
     * Collection because every Set is also a Collection and would otherwise get an empty list.
     */
    private Object bean(Class<?> type) {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (answers.containsKey(method.getName())) {
                return answers.get(method.getName());
            }
            Class<?> result = method.getReturnType();
            if (result == boolean.class) {
                return false;
            }
            if (result == int.class) {
                return 0;
            }
            if (Set.class.isAssignableFrom(result)) {
                return Collections.emptySet();
            }
            if (Collection.class.isAssignableFrom(result)) {
                return Collections.emptyList();
            }
            return null;
        });
    }

    @AfterEach
    void restoreSessionUtil() {
        // Constructing a SessionUtil is what puts it in place, as the test's override shows;
        // building a plain one here restores the default EJB lookup for later tests.
        new SessionUtil() { };
    }

    @Test
    void exportedPackIsReadBackByImport() throws Exception {
        // Points jboss.home.dir into the temp directory, so paths built from it during export stay
        // there.
        System.setProperty("jboss.home.dir", temp.resolve("wfa/jboss").toString());
        new SessionUtil() {
            @Override
            protected Object getEjbForField(Class<?> fieldClass) {
                return bean(fieldClass);
            }
        };
        Scheme scheme = new Scheme();
        scheme.setName("cm_storage");
        scheme.setUuid("0a1b2c3d-0000-4000-8000-000000000001");
        scheme.setCertification(Certification.NONE);
        Pack pack = new Pack("Storage pack", "Volumes and shares", "0a1b2c3d-0000-4000-8000-0000000000ff",
                Certification.NONE, "1.2.0");
        pack.setAuthor("tester");
        answers.put("getPackMembers", new HashSet<BaseEntity>(Collections.singleton(scheme)));
        answers.put("getSoftwareVersion", "5.1.0.0.0");
        Map<String, String> branches = new HashMap<>();
        branches.put("version", "5.1.0.0.0");
        branches.put("version.hummus", "4.2.0.3.0");
        answers.put("getBranchSoftwareVersions", branches);

        // Injection goes through the SessionUtil installed above, so it must come after it; each
        // injected field becomes a proxy of its declared type.
        DARImpl dar = SessionUtil.injectDependencies(new DARImpl());
        File file = temp.resolve("pack.dar").toFile();
        dar.exportDar(file, new HashSet<BaseEntity>(Collections.singleton(pack)));

        // getBranchSoftwareVersions answered version.hummus, and the manifest gives it back under
        // dar.version.hummus.
        assertEquals("5.1.0.0.0", DarUtil.getDarVersion(file));
        assertEquals("4.2.0.3.0", DarUtil.getDarVersions(file).get("dar.version.hummus"));
        Pack imported = DarUtil.retrievePackDetails(file);
        assertEquals("Storage pack", imported.getName());
        assertEquals("Volumes and shares", imported.getDescription());
        assertEquals(pack.getUuid(), imported.getUuid());
        assertEquals("1.2.0", imported.getVersion());
        assertEquals("tester", imported.getAuthor());
        // Both the pack and the scheme went out as Certification.NONE yet come back as COMMUNITY;
        // the test pins that change.
        assertEquals(Certification.COMMUNITY, imported.getCertification());

        Set<BaseEntity> entities = DarUtil.extractEntities(DarUtil.getDarExtractor(file), new HashMap<String, Object>());
        assertEquals(1, entities.size());
        Scheme importedScheme = (Scheme) entities.iterator().next();
        assertEquals("cm_storage", importedScheme.getName());
        assertEquals(scheme.getUuid(), importedScheme.getUuid());
        assertEquals(Certification.COMMUNITY, importedScheme.getCertification());
        // With every DAO proxy answering empty, no dependency of the pack is reported.
        assertTrue(dar.verifyPackDependencies(file).isEmpty());
    }
}
