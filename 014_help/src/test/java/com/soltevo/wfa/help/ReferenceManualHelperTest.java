/*
 * Checks the icon paths ReferenceManualHelper picks for each certification, in both detail and
 * list views. It also checks the order in which dictionary entries, finders and commands are
 * sorted for the reference manual.
 */
package com.soltevo.wfa.help;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.common.entity.Certification;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.finders.model.scheme.Scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ReferenceManualHelperTest {

    private static Scheme scheme(String name) {
        Scheme scheme = new Scheme();
        scheme.setName(name);
        return scheme;
    }

    /**
     * Scheme names are passed as one string, as a command stores them; the certification drives
     * the icon, while scheme names and name drive the sort.
     */
    private static CommandDefinition command(Certification certification, String schemeNames, String name) {
        CommandDefinition command = new CommandDefinition();
        command.setCertification(certification);
        command.setSchemeNames(schemeNames);
        command.setName(name);
        return command;
    }

    @Test
    void iconFollowsCertificationAndListViewsShowTheListIconForNoBadge() {
        // With no certification, the detail icon is empty.png while the list view falls back to
        // list.png, and USER_LOCKED does the same in lists.
        assertEquals("./empty.png", ReferenceManualHelper.getCertificationIconPath(command(Certification.NONE, "", "a")));
        assertEquals("./list.png", ReferenceManualHelper.getListCertificationIconPath(command(Certification.NONE, "", "a")));
        assertEquals("./list.png", ReferenceManualHelper.getListCertificationIconPath(command(Certification.USER_LOCKED, "", "a")));
        assertEquals("./ps-certified.png", ReferenceManualHelper.getListCertificationIconPath(command(Certification.PS, "", "a")));
        assertEquals("./community_generated_20x20.png", ReferenceManualHelper.getListCertificationIconPath(command(Certification.COMMUNITY, "", "a")));
        assertEquals("./netapp_supported_20x20.png", ReferenceManualHelper.getCertificationIconPath(command(Certification.NETAPP, "", "a")));
    }

    @Test
    void entriesSortBySchemeDotNameCaseSensitively() {
        Scheme storage = scheme("cm_storage");
        Scheme vc = scheme("vc");
        List<DictionaryEntry> entries = new ArrayList<>(Arrays.asList(
                new DictionaryEntry(vc, "Host"), new DictionaryEntry(storage, "volume"), new DictionaryEntry(storage, "Aggregate")));
        ReferenceManualHelper.sortDictionaryEntries(entries);
        // Sorting is on scheme.type and is case-sensitive: uppercase A comes before lowercase v,
        // so Aggregate precedes volume within cm_storage.
        assertEquals(Arrays.asList("cm_storage.Aggregate", "cm_storage.volume", "vc.Host"),
                entries.stream().map(DictionaryEntry::getSchemeDotTypeName).collect(Collectors.toList()));

        List<Finder> finders = new ArrayList<>();
        String[] finderNames = {"a finder", "z finder", "b finder"};
        // The finders' types are vc.Host, cm_storage.volume and cm_storage.volume, paired with
        // names a, z and b.
        DictionaryEntry[] finderTypes = {entries.get(2), entries.get(1), entries.get(1)};
        for (int i = 0; i < finderNames.length; i++) {
            Finder finder = new Finder();
            finder.setDictionaryEntry(finderTypes[i]);
            finder.setName(finderNames[i]);
            finders.add(finder);
        }
        ReferenceManualHelper.sortFinderEntries(finders);
        // Finders sort by their entry first, then by name, so both cm_storage.volume finders, b
        // then z, come before the vc.Host one.
        assertEquals(Arrays.asList("b finder", "z finder", "a finder"),
                finders.stream().map(Finder::getName).collect(Collectors.toList()));

        // Resize volume sorts first even though Add host is earlier by name, so scheme names weigh
        // before command names.
        List<CommandDefinition> commands = new ArrayList<>(Arrays.asList(
                command(Certification.NONE, "vc", "Add host"), command(Certification.NONE, "cm_storage", "Resize volume")));
        ReferenceManualHelper.sortCommandEntries(commands);
        assertEquals("Resize volume", commands.get(0).getName());
    }
}
