package com.soltevo.wfa.asup.senders;

import com.soltevo.wfa.asup.AsupMessage;
import com.soltevo.wfa.asup.AsupMessageSender;
import com.soltevo.wfa.asup.dto.AsupConfigurationDto;
import com.soltevo.wfa.common.mail.MailService;
import com.soltevo.wfa.common.mail.MailServiceImpl;
import com.soltevo.wfa.mail.MailConfiguration;

import java.util.Arrays;

/**
 * 
 * This class is responsible for sending AutoSupport message via email to
 * destination
 * 
 * 
 */
public class EmailSender implements AsupMessageSender {

	@Override
	public void send(AsupConfigurationDto configDto,
			MailConfiguration mailConfig, AsupMessage asupMessage) {

		// A mail service is built per send from the configured server and sender. The body is
		// null, so the content travels only as the attachment, and the single destination becomes
		// a one-element recipient list.
		MailService mailService = new MailServiceImpl(
				mailConfig.getServerAddress(), configDto.getSendersMail());

		// Use attached bodyFile for email pass on constant filename
		mailService.send(Arrays.asList(configDto.getDestination()),
				asupMessage.getSubject(), null,
				asupMessage.getMessageAttachmentFile(), "body.7z",
				asupMessage.getMessageHeaderParameters());
	}
}
