/*
 * Builds one AutoSupport message. Header fields are computed eagerly in the constructor, while the
 * 7z attachment is built only when first requested. The constructor injects the GlobalConfigDao
 * into this plain object through SessionUtil before building the header, because the header reads
 * the software version and installation type from it. The attachment is filled by a fixed list of
 * data providers writing into one archive, followed by the header fields themselves.
 */
package com.soltevo.wfa.asup;

import com.soltevo.wfa.asup.dto.AsupConfigurationDto;
import com.soltevo.wfa.asup.providers.DbBackupAsupDataProvider;
import com.soltevo.wfa.asup.providers.LogFilesAsupDataProvider;
import com.soltevo.wfa.asup.providers.MessagePropertiesDataProvider;
import com.soltevo.wfa.asup.providers.MinAsupDataProvider;
import com.soltevo.wfa.asup.providers.ServerValidationAsupDataProvider;
import com.soltevo.wfa.asup.providers.TempFilesAsupDataProvider;
import com.soltevo.wfa.common.EarUtils;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.common.io.SevenZipWrapper;
import com.soltevo.wfa.common.io.TemporaryDirectoryUtils;
import com.soltevo.wfa.common.persistence.GlobalConfigDao;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.ejb.EJB;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Provides the AutoSupport message header and attachment file.
 */
public class AsupMessage {

    /**
     * Formats the generated-on header with English short day and month names, an unpadded day of
     * month, 24-hour time, a numeric zone offset and a four-digit year.
     */
    private static final FastDateFormat TIMESTAMP_FORMAT = FastDateFormat.getInstance("EEE MMM d HH:mm:ss Z yyyy", Locale.US);
    private static final String ASUP_CONFIDENTIALITY = "NetApp Confidential";
    private static final String ASUP_PRODUCT_LINE = "OnCommand";
    private static final String ASUP_MODEL_NAME = "Workflow Automation";

    /**
     * Set only while the header is built, and also copied into the subject header field.
     */
    private String subject;

    @EJB
    private GlobalConfigDao globalConfigDao;

    private AsupConfigurationDto configDto;

    private int sequenceNumber;

    private Date sentTime;

    /**
     * Null until getMessageAttachmentFile first builds it; later calls return the same file.
     */
    private File messageAttachmentFile;

    private Map<String, String> messageHeaderParameters;

    /**
     * Construct an AutoSupport message object from given parameters.
     *
     * @param configDto      {@link AsupConfigurationDto} object used to resolve the
     *                       AutoSupport message contents.
     * @param sequenceNumber Sequence number of the AutoSupport message to send.
     * @param sentTime       Sent time of the AutoSupport message to send.
     *                       <p>
     *                       After this AutoSupport object is created,
     *                       {@link #getMessageHeaderParameters()} returns the
     *                       initialized message header part of the message.
     */
    public AsupMessage(AsupConfigurationDto configDto, int sequenceNumber, Date sentTime) {
        // Must run first, because the header built below dereferences globalConfigDao.
        SessionUtil.injectDependencies(this);
        this.configDto = configDto;
        this.sequenceNumber = sequenceNumber;
        this.sentTime = sentTime;
        initializeMessageHeaderParameters();
    }

    /**
     * @return the message title
     */
    public String getSubject() {
        return subject;
    }

    /**
     * @return the AutoSupport message attachment file, containing the message body.
     */
    public File getMessageAttachmentFile() {
        // Building the archive runs every provider, so it happens only when a caller asks for the
        // file.
        if (messageAttachmentFile == null) {
            initializeMessageAttachmentFile();
        }

        return messageAttachmentFile;
    }

    /**
     * @return the AutoSupport message header.
     */
    public Map<String, String> getMessageHeaderParameters() {
        return messageHeaderParameters;
    }

    private void initializeMessageHeaderParameters() {
        messageHeaderParameters = new HashMap<String, String>();

        messageHeaderParameters.put("X-Netapp-asup-version", "3");
        messageHeaderParameters.put("X-Netapp-asup-model-name", ASUP_MODEL_NAME);
        messageHeaderParameters.put("X-Netapp-asup-confidentiality", ASUP_CONFIDENTIALITY);
        messageHeaderParameters.put("X-Netapp-asup-product-line", ASUP_PRODUCT_LINE);

        StringBuilder sb = new StringBuilder();
        sb.append(ASUP_PRODUCT_LINE);
        sb.append(" ");
        sb.append(ASUP_MODEL_NAME);
        sb.append(" notification from ");
        sb.append(configDto.getHostName());

        // For host name h, a system-initiated message gets the subject OnCommand Workflow
        // Automation notification from h (SCHEDULED: Weekly) INFO; any other message ends with
        // (USER-TRIGGERED) INFO instead.
        sb.append(configDto.isSystemInitiated() ? " (SCHEDULED: Weekly) INFO" : " (USER-TRIGGERED) INFO");
        subject = sb.toString();

        messageHeaderParameters.put("X-Netapp-asup-subject", subject);
        messageHeaderParameters.put("X-Netapp-asup-system-id", configDto.getSystemId());
        messageHeaderParameters.put("X-Netapp-asup-os-version", globalConfigDao.getSoftwareVersion());
        messageHeaderParameters.put("X-Netapp-asup-hostname", configDto.getHostName());
        messageHeaderParameters.put("X-Netapp-asup-installation-type", globalConfigDao.getWFAInstallationType());
        messageHeaderParameters.put("X-Netapp-asup-generated-on", TIMESTAMP_FORMAT.format(sentTime));
        // HashMap accepts null values, so this key is present with a null value, and other entries
        // taken from the DTO may be null too; readers of the map must tolerate nulls.
        messageHeaderParameters.put("X-Netapp-asup-serial-num", null);
        messageHeaderParameters.put("X-Netapp-asup-product-version", globalConfigDao.getSoftwareVersion());
        messageHeaderParameters.put("X-Netapp-asup-host-os", configDto.getOs());
        messageHeaderParameters.put("X-Netapp-asup-domain", configDto.getDomainName());
        messageHeaderParameters.put("X-Netapp-asup-from", configDto.getSendersMail());
        // The sequence is rendered in decimal, so 42 becomes the string 42.
        messageHeaderParameters.put("X-Netapp-asup-sequence", String.valueOf(sequenceNumber));
        messageHeaderParameters.put("X-Netapp-asup-product-site", configDto.getSite());
        messageHeaderParameters.put("X-Netapp-asup-product-company", configDto.getCompany());
        messageHeaderParameters.put("X-Netapp-asup-product-build-no", EarUtils.getBuildNumber());
    }

    /**
     * Providers write in array order, then the header properties are appended. The field is
     * assigned only after all writes finish, so a failure leaves it null and the next call builds
     * a new archive.
     */
    private void initializeMessageAttachmentFile() {
        File attachmentFile = createTemporaryFile();
        SevenZipWrapper sevenZipWrapper = new SevenZipWrapper(attachmentFile);

        for (AsupDataProvider provider : getProviders()) {
            provider.writeDataToFile(configDto, sevenZipWrapper);
        }

        MessagePropertiesDataProvider messagePropertiesDataProvider = new MessagePropertiesDataProvider();
        messagePropertiesDataProvider.writeDataToFile(messageHeaderParameters, sevenZipWrapper);
        messageAttachmentFile = attachmentFile;
    }

    /**
     * A fresh set of provider instances is made for each message; a provider added here
     * contributes data to every attachment.
     */
    private AsupDataProvider[] getProviders() {
        return new AsupDataProvider[]{
                new MinAsupDataProvider(),
                new DbBackupAsupDataProvider(),
                new TempFilesAsupDataProvider(),
                new LogFilesAsupDataProvider(),
                new ServerValidationAsupDataProvider()
        };
    }

    private File createTemporaryFile() {
        try {
            // The file is created and then deleted so that only a unique unused path is kept for
            // the archive. Failure to create or delete it raises AsupException.
            File tempFile = TemporaryDirectoryUtils.createTempFile("asup", ".7z");
            if (!tempFile.delete()) {
                throw new AsupException("Unable to delete '" + tempFile + "'");
            }
            return tempFile;
        } catch (IOException e) {
            throw new AsupException("Failed creating temporary folder for collecting AutoSupport attachment data", e);
        }
    }

}
