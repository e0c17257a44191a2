/*
 * Finds and runs the Java upgrader class for one registered upgrade and one upgrade type. The
 * constructor builds the class name from the type's package, the major/minor folder, the type
 * prefix and the to version, and loads it by reflection. Callers check isJavaUpgradeFound, then
 * call upgrade. Each upgrade call creates a fresh instance, injects the stored entity manager and
 * delegates to it.
 */
package com.soltevo.wfa.upgrade;

import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.common.stats.MethodInvocationTimer;

import java.util.Set;

import javax.persistence.EntityManager;

public class JavaUpgraderWrapper {

    private Class upgraderClass;
    private boolean javaUpgradeFound;
    private EntityManager entityManager;

    public JavaUpgraderWrapper(final RegisteredUpgrade registeredUpgrade) {
        // Content upgrades built this way have a null entity manager, and that null is passed on
        // to dependency injection.
        this(registeredUpgrade, null, SingleUpgradeType.CONTENT);
    }

    public JavaUpgraderWrapper(final RegisteredUpgrade registeredUpgrade,
                               final EntityManager entityManager,
                               final SingleUpgradeType singleUpgradeType) {
        this.entityManager = entityManager;
        final String upgraderFolder = UpgradeUtils.getUpgraderFolderByToVersion(registeredUpgrade.getToVersion());
        final String upgradeFilePrefix = UpgradeUtils.getUpgradeFilePrefixByType(singleUpgradeType);
        // Example: for CONTENT, to version 3.1.0.0.00100 gives class
        // com.soltevo.wfa.upgrade.content.v_3_1.ContentUpgrade_3_1_0_0_00100.
        final String toVersionAsClassName = registeredUpgrade.getToVersion().replaceAll("\\.", "\\_");
        final String className = "com.soltevo.wfa.upgrade." + singleUpgradeType.packageName + "."
                + upgraderFolder + "." + upgradeFilePrefix + "_" + toVersionAsClassName;
        try {
            this.upgraderClass = Class.forName(className);
            // The UpgradeException thrown here is not caught by the ClassNotFoundException handler
            // below, so a class that exists but has the wrong type fails construction.
            if (!JavaUpgrade.class.isAssignableFrom(upgraderClass)) {
                throw new UpgradeException("Invalid content upgrade to version " + registeredUpgrade.getToVersion()
                        + ", class " + className + " doesn't implement the ContentUpgrade interface");
            }
            this.javaUpgradeFound = true;
        } catch (ClassNotFoundException e) {
            // The class is left null, so a later upgrade call throws IllegalArgumentException
            // instead of doing nothing.
            javaUpgradeFound = false;
        }
    }


    public boolean isJavaUpgradeFound() {
        return javaUpgradeFound;
    }

    public Class getUpgraderClass() {
        return upgraderClass;
    }



    public void upgrade(final Set<BaseEntity> content, final ContentUpgradeMode contentUpgradeMode) {
        // The timer is stopped only after a successful upgrade, so a thrown exception records no
        // timing.
        final MethodInvocationTimer timer = new MethodInvocationTimer().start();
        if (upgraderClass == null) {
            throw new IllegalArgumentException("Cannot upgrade if upgraderClass is null");
        }

        final JavaUpgrade contentUpgrade = newInstance();
        // Dependencies must be injected before upgrade runs, because the instance is new and has
        // no other setup.
        SessionUtil.injectDependencies(contentUpgrade, entityManager);
        contentUpgrade.upgrade(content, contentUpgradeMode);
        timer.stop(true, "Java upgrade: " + upgraderClass.getName());
    }

    private JavaUpgrade newInstance() {
        try {
            // Class.newInstance needs an accessible no-argument constructor, and any failure
            // becomes an UpgradeException.
            return (JavaUpgrade) upgraderClass.newInstance();
        } catch (Exception e) {
            throw new UpgradeException("Failed instantiating upgrader: " + upgraderClass.getName(), e);
        }
    }
}
