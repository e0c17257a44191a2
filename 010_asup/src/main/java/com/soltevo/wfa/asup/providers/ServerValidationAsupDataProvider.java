/*
 * Runs the server configuration validation and stores the resulting items in the archive as
 * validation.xml. The items are fetched before the temporary file is created, then marshalled
 * through JAXB into a ValidationReport wrapper, and the file is handed to the base class for
 * renaming and archiving.
 */
package com.soltevo.wfa.asup.providers;

import com.soltevo.wfa.asup.AsupDataProvider;
import com.soltevo.wfa.asup.dto.AsupConfigurationDto;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.io.SevenZipWrapper;
import com.soltevo.wfa.dar.JAXBWrapper;
import com.soltevo.wfa.dar.impl.JAXBWrapperImpl;
import com.soltevo.wfa.ui.ValidationFacade;
import com.soltevo.wfa.ui.domain.validation.ValidationItem;

import java.io.File;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This data provider writes validation information in xml files and archives that file.
 */
public class ServerValidationAsupDataProvider extends BaseAsupDataProvider implements AsupDataProvider {
    @Override
    public void writeDataToFile(AsupConfigurationDto configuration, SevenZipWrapper sevenZipWrapper) {
        // Fetching comes first, so a validation failure leaves no temporary file behind.
        List<ValidationItem> validationItems = getValidationItems();

        File tempFile = createTemporaryFile();
        writeValidationItemsAsXml(tempFile, validationItems);

        renameFileAndArchive(sevenZipWrapper, tempFile, "validation.xml");
    }

    protected List<ValidationItem> getValidationItems() {
        // The validation facade is looked up by interface on each call; the method is protected
        // and can be overridden.
        return SessionUtil.getEjbByInterface(ValidationFacade.class).validateConfiguration();
    }

    private void writeValidationItemsAsXml(File file, List<ValidationItem> validationItems) {
        // ValidationItem is passed to the JAXB context next to the wrapper so the items in the
        // list can be marshalled.
        JAXBWrapper jaxbWrapper = new JAXBWrapperImpl(ValidationReport.class, ValidationItem.class);
        jaxbWrapper.marshal(file, new ValidationReport(validationItems));
    }

    /**
     * Encapsulates validation information.
     */
    @XmlRootElement(name = "validation")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ValidationReport {
        /**
         * With field access, each item is written as an "item" element under the "validation"
         * root.
         */
        @XmlElement(name = "item")
        private List<ValidationItem> validationItems;

        /**
         * JAXB requires a no-argument constructor.
         */
        public ValidationReport() {
        }

        public ValidationReport(List<ValidationItem> validationItems) {
            this.validationItems = validationItems;
        }

        public List<ValidationItem> getValidationItems() {
            return validationItems;
        }
    }
}
