/*
 * Admin-only store facade that forwards configuration and pack lookups to StoreDao. For the
 * XML-returning methods, it renders packs into a DOM Document through the nested PackXmlPrinter.
 * Both the listing and the single-pack XML paths share that printer, so a pack's attributes look
 * the same in either document.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.store.StoreConfigurationDto;
import com.soltevo.wfa.store.StoreDao;
import com.soltevo.wfa.store.StorePack;
import com.soltevo.wfa.ui.utils.XmlPrinter;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Stateless
@RolesAllowed("admin")
public class StoreFacadeImpl implements StoreFacade {

    @EJB
    private StoreDao storeDao;

    @Override
    public StoreConfigurationDto getStoreConfiguration() {
        return storeDao.getStoreConfiguration();
    }

    @Override
    public void saveStoreConfiguration(StoreConfigurationDto storeConfigurationDto) {
        storeDao.saveStoreConfiguration(storeConfigurationDto);
    }

    @Override
    public Document getAllLatestPacks(Boolean forcedRefresh) {
        Collection<StorePack> storePacks = storeDao.getAllLatestPacks();
        // XmlPrinter builds the document; PackXmlPrinter only supplies the attributes of each
        // item's row element.
        return new PackXmlPrinter().toXml(storePacks);
    }

    @Override
    public Document getPackXmlById(int packId) {
        StorePack storePack = storeDao.getPackById(packId);
        // Wrapping the single pack in a list lets the same list printer produce a one-item
        // document.
        return new PackXmlPrinter().toXml(Arrays.asList(storePack));
    }

    @Override
    public StorePack getPackById(int packId) {
        return storeDao.getPackById(packId);
    }

    @Override
    public List<StorePack> getPacksByUuid(String packUuid) {
        return storeDao.getPacksByUuid(packUuid);
    }

    /**
     * Maps a StorePack onto its row element. id and certification are converted with
     * String.valueOf, and the other fields are passed through as they are.
     */
    private static class PackXmlPrinter extends XmlPrinter<StorePack> {
        @Override
        protected void addAttributes(Element row, StorePack storePack) {
            row.setAttribute("id", String.valueOf(storePack.getId()));
            row.setAttribute("name", storePack.getName());
            row.setAttribute("description", storePack.getDescription());
            row.setAttribute("author", storePack.getAuthor());
            row.setAttribute("uuid", storePack.getUuid());
            row.setAttribute("version", storePack.getVersion());
            row.setAttribute("certification", String.valueOf(storePack.getCertification()));
        }
    }
}
