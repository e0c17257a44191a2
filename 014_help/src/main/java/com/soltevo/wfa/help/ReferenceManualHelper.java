/*
 * Maps an entity's certification to a relative icon path, and sorts lists of help entities in
 * place. getListCertificationIconPath builds on getCertificationIconPath, swapping only the empty
 * icon for a list icon. Each sort helper hands an anonymous comparator to Collections.sort. The
 * comparator orders by plain name or by a "scheme.name" key, compared case-sensitively with
 * String.compareTo.
 */
package com.soltevo.wfa.help;

import com.soltevo.wfa.command.model.CommandDefinition;
import com.soltevo.wfa.common.entity.BaseEntity;
import com.soltevo.wfa.finders.model.dictionary.DictionaryEntry;
import com.soltevo.wfa.finders.model.filter.Filter;
import com.soltevo.wfa.finders.model.finder.Finder;
import com.soltevo.wfa.finders.model.policies.Policy;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ReferenceManualHelper {

    private static final String PS_CERTIFIED_ICON_PATH        = "./ps-certified.png"; // NOI18N
    private static final String COMMUNITY_ICON_PATH           = "./community_generated_20x20.png"; // NOI18N
    private static final String EMPTY_ICON_PATH               = "./empty.png"; // NOI18N
    private static final String LIST_ICON_PATH                = "./list.png"; // NOI18N
    private static final String NETAPP_CERTIFIED_ICON_PATH    = "./netapp_supported_20x20.png"; // NOI18N

    public static String getListCertificationIconPath(BaseEntity be) {
        String path = getCertificationIconPath(be);
        // Only the empty result is replaced, so certified entities keep their own icon in lists
        // while uncertified ones show the list icon.
        if (EMPTY_ICON_PATH.equals(path)) {
            return LIST_ICON_PATH;
        }
        return path;
    }

    public static String getCertificationIconPath(BaseEntity be) {
        switch (be.getCertification()) {
            case NONE:
                return EMPTY_ICON_PATH;
            case PS:
                return PS_CERTIFIED_ICON_PATH;
            case COMMUNITY:
                return COMMUNITY_ICON_PATH;
            case NETAPP:
                return NETAPP_CERTIFIED_ICON_PATH;
            // Any certification not matched above falls back to the empty icon, which the list
            // variant then turns into the list icon.
            default:
                return EMPTY_ICON_PATH;
        }
    }

    public static void sortEntities(List<? extends BaseEntity> entities) {
        // Sorts the caller's list in place, so the list must be modifiable; Collections.sort is
        // stable, so equal names keep their input order.
        Collections.sort(entities, new Comparator<BaseEntity>(){
            @Override
            public int compare(BaseEntity o1, BaseEntity o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
    }

    public static void sortDictionaryEntries(List<DictionaryEntry> entities) {
        Collections.sort(entities, new Comparator<DictionaryEntry>(){
            @Override
            public int compare(DictionaryEntry o1, DictionaryEntry o2) {
                // Since '.' sorts before letters, scheme "net" entry "x" ("net.x") comes before
                // scheme "netapp" entry "a" ("netapp.a").
                return (o1.getScheme().getName()+"."+o1.getName()).compareTo(o2.getScheme().getName()+"."+o2.getName());
            }
        });
    }

    public static void sortFinderEntries(List<Finder> entities) {
        Collections.sort(entities, new Comparator<Finder>(){
            @Override
            public int compare(Finder o1, Finder o2) {
                // The scheme comes from the finder's dictionary entry; filters and policies below
                // build the same key.
                return (o1.getDictionaryEntry().getScheme().getName()+"."+o1.getName()).compareTo(o2.getDictionaryEntry().getScheme().getName()+"."+o2.getName());
            }
        });
    }

    public static void sortFilterEntries(List<Filter> entities) {
        Collections.sort(entities, new Comparator<Filter>(){
            @Override
            public int compare(Filter o1, Filter o2) {
                return (o1.getDictionaryEntry().getScheme().getName()+"."+o1.getName()).compareTo(o2.getDictionaryEntry().getScheme().getName()+"."+o2.getName());
            }
        });
    }

    public static void sortPolicyEntries(List<Policy> entities) {
        Collections.sort(entities, new Comparator<Policy>(){
            @Override
            public int compare(Policy o1, Policy o2) {
                return (o1.getDictionaryEntry().getScheme().getName()+"."+o1.getName()).compareTo(o2.getDictionaryEntry().getScheme().getName()+"."+o2.getName());
            }
        });
    }

    public static void sortCommandEntries(List<CommandDefinition> entities) {
        Collections.sort(entities, new Comparator<CommandDefinition>(){
            @Override
            public int compare(CommandDefinition o1, CommandDefinition o2) {
                // The scheme part is whatever text getSchemeNames yields when concatenated, so
                // ordering follows that text.
                return (o1.getSchemeNames()+"."+o1.getName()).compareTo(o2.getSchemeNames()+"."+o2.getName());
            }
        });
    }

}
