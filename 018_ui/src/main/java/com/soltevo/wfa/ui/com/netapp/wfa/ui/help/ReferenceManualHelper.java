/*
 * Static helpers for the reference manual help pages: they map an entity's certification level to
 * a relative icon path and sort lists of entities in place by a text key. The list-view icon
 * variant shows a list icon where the plain variant would give the empty icon. For dictionary
 * entries, finders, filters and policies, the key is the scheme name and the item name joined with
 * a dot, and the joined string is compared as a whole.
 */
package com.soltevo.wfa.ui.com.netapp.wfa.ui.help;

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
	
	private static final String CERTIFIED_ICON_PATH = "./certified.png";
	private static final String PS_CERTIFIED_ICON_PATH = "./ps-certified.png";
	private static final String SAMPLES_ICON_PATH = "./samples.png";
	private static final String EMPTY_ICON_PATH = "./empty.png";
        private static final String LIST_ICON_PATH = "./list.png";

	/**
         * Used to provide the icon on a list view.
         */
	public static String getListCertificationIconPath(BaseEntity be) {
            // Example: an entity with certification NONE gets ./empty.png from
            // getCertificationIconPath, and that is replaced here by ./list.png; the PS, WFA and
            // SAMPLES paths pass through unchanged.
            String path = getCertificationIconPath(be);
            if (ReferenceManualHelper.EMPTY_ICON_PATH.equals(path)) {
                return ReferenceManualHelper.LIST_ICON_PATH;                
            }  
            return path;
	}
        
        public static String getCertificationIconPath(BaseEntity be) {
            // A null certification makes the switch throw NullPointerException; the default branch
            // covers any enum value not listed.
            switch (be.getCertification()) {
                    case NONE: return ReferenceManualHelper.EMPTY_ICON_PATH;
                    case PS: return ReferenceManualHelper.PS_CERTIFIED_ICON_PATH;
                    case WFA: return ReferenceManualHelper.CERTIFIED_ICON_PATH;
                    case SAMPLES: return ReferenceManualHelper.SAMPLES_ICON_PATH;
                    default: return ReferenceManualHelper.EMPTY_ICON_PATH;
            }		
        }	
	
	/**
	 * Sorts the caller's list in place with String.compareTo, which is case-sensitive, so "Zeta"
	 * sorts before "alpha"; a null name throws NullPointerException.
	 */
	public static void sortEntities(List<? extends BaseEntity> entities) {
		Collections.sort(entities, new Comparator<BaseEntity>() {

			@Override
			public int compare(BaseEntity o1, BaseEntity o2) {
				return o1.getName().compareTo(o2.getName());
			}
			
		});
	}
	
	public static void sortDictionaryEntries(List<DictionaryEntry> entities) {
		Collections.sort(entities, new Comparator<DictionaryEntry>() {

			@Override
			public int compare(DictionaryEntry o1, DictionaryEntry o2) {
				// The key is the scheme name, a dot, then the entry name, so scheme s and name n
				// sort as "s.n"; both keys are rebuilt on every comparison.
				return (o1.getScheme().getName() + "." + o1.getName()).compareTo(o2.getScheme().getName() + "." + o2.getName());
			}
			
		});
	}
	
	public static void sortFinderEntries(List<Finder> entities) {
		Collections.sort(entities, new Comparator<Finder>() {

			@Override
			public int compare(Finder o1, Finder o2) {
				// Finders, filters and policies take their scheme from their dictionary entry, not
				// from a scheme of their own, so a null dictionary entry throws here.
				return (o1.getDictionaryEntry().getScheme().getName() + "." + o1.getName()).compareTo(o2.getDictionaryEntry().getScheme().getName() + "." + o2.getName());
			}
			
		});
	}
	
	public static void sortFilterEntries(List<Filter> entities) {
		Collections.sort(entities, new Comparator<Filter>() {

			@Override
			public int compare(Filter o1, Filter o2) {
				return (o1.getDictionaryEntry().getScheme().getName() + "." + o1.getName()).compareTo(o2.getDictionaryEntry().getScheme().getName() + "." + o2.getName());
			}
			
		});
	}
	
	public static void sortPolicyEntries(List<Policy> entities) {
		Collections.sort(entities, new Comparator<Policy>() {

			@Override
			public int compare(Policy o1, Policy o2) {
				return (o1.getDictionaryEntry().getScheme().getName() + "." + o1.getName()).compareTo(o2.getDictionaryEntry().getScheme().getName() + "." + o2.getName());
			}
			
		});
	}
	
	public static void sortCommandEntries(List<CommandDefinition> entities) {
		Collections.sort(entities, new Comparator<CommandDefinition>() {

			@Override
			public int compare(CommandDefinition o1, CommandDefinition o2) {
				// getSchemeNames is joined exactly as returned, so commands are keyed by that
				// whole value rather than by a single scheme's name.
				return (o1.getSchemeNames() + "." + o1.getName()).compareTo(o2.getSchemeNames() + "." + o2.getName());
			}
			
		});
	}

}
