/*
 * Sends plain-text SMTP mail, optionally with one file attachment and extra headers, through a
 * mail Session that is looked up once at construction. Both public send methods go through
 * createMultipart, which builds the text and attachment parts, and then through the private send.
 * That method builds the MimeMessage, adjusts the session properties, connects, sends and closes
 * the transport. Server address, sender and credentials are fixed per instance, except that an
 * empty user name clears the stored credentials on the first send. Build and send failures surface
 * as MailException, while a failed transport close is only logged.
 */
package com.soltevo.wfa.common.mail;

import com.soltevo.wfa.common.SessionUtil;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;

import org.apache.log4j.Logger;

public class MailServiceImpl implements MailService {

  private static final Logger logger = Logger.getLogger(MailServiceImpl.class);

  private String serverAddress;
  private String senderEmail;
  private String userName;
  private String password;

  private Session mailSession;

  public MailServiceImpl( String serverAddress, String senderEmail) {
    this(serverAddress, senderEmail, null, null);
  }
  public MailServiceImpl( String serverAddress, String senderEmail, String userName, String password ) {
    // Null server and sender fall back to local defaults. User name and password stay null when
    // absent, which later turns SMTP auth off.
    this.serverAddress =  serverAddress != null ? serverAddress : "localhost";
    this.senderEmail =  senderEmail != null ? senderEmail : "anonymous@localhost";
    this.userName = userName;
    this.password = password;
    
    // The Session comes from a container lookup rather than being created here, so the container's
    // mail resource supplies the base properties that send later adjusts.
    this.mailSession = (Session) SessionUtil.getEjbByName("java:jboss/mail/Default");
  }
  
  @Override
  public void send(Collection<String> sendAddr, String subject, String msg) {
    send(sendAddr, subject, msg, null, null, null);
  }

  @Override
  public void send(Collection<String> sendAddr, String subject, String msg, File attach, String attachName, Map<String,String> headers) {
    // A null body becomes empty text so that setText always gets a string.
    msg = msg != null ? msg : "";
    Multipart mp = createMultipart(msg, attach, attachName);
    send(sendAddr, subject, mp, headers);
  }

	/**
	 * The first part is always the text body, and an attachment part follows only when attach is
	 * non-null. Any exception is wrapped in MailException, which callers get without a throws
	 * clause.
	 */
	private static Multipart createMultipart(String msg, File attach, String attachName) {
		try {
			Multipart mp = new AutoSupportMimeMultiPart();

			MimeBodyPart contentTypeMbt = new MimeBodyPart();
			contentTypeMbt.setText(msg);
			mp.addBodyPart(contentTypeMbt);

			if (attach != null) {
				MimeBodyPart attachMbt = new MimeBodyPart();
				FileDataSource fds = new FileDataSource(attach);
				attachMbt.setDataHandler(new DataHandler(fds));
				// Set after the DataHandler so that this fixed content type is the one the part
				// carries, whatever the file holds.
				attachMbt.setHeader("Content-Type", "application/x-7z-compressed");
				attachMbt.setFileName(attachName);
				mp.addBodyPart(attachMbt);
			}
			return mp;
		}
		catch (Exception e) {
			throw new MailException("Failed creating multipart MIME message",  e);
		}
	}

  /**
   * Parses every address, then builds and stamps the message, then configures and opens an SMTP
   * transport. An invalid address fails before any connection is made. A null address collection
   * throws inside the try and is wrapped like any other error.
   */
  private void send(Collection<String> sendAddr, String subject, Multipart mp, Map<String,String> headers) {

    Transport transport = null;

    try {
        Collection<InternetAddress> recipientList = new LinkedList<InternetAddress>();
      for (String mailTo : sendAddr) {
        recipientList.add(new InternetAddress(mailTo));
      }
      // The same array serves as the To header and as the envelope recipient list passed to
      // sendMessage.
      InternetAddress[] recipients = recipientList.toArray(new InternetAddress[recipientList.size()]);

      // creates a new e-mail message
      MimeMessage mimeMsg = new MimeMessage(this.mailSession);
      mimeMsg.setFrom(new InternetAddress(senderEmail));
      mimeMsg.setRecipients(Message.RecipientType.TO, recipients);
      mimeMsg.setContent(mp);

      mimeMsg.setSubject(subject);
      mimeMsg.setSentDate(new Date());
      // Headers are added after the subject and date and are appended rather than replacing
      // existing ones. A null value is sent as an empty header value.
      if (headers != null)
      for (Map.Entry<String,String> header : headers.entrySet()) {
        String value  = header.getValue();
        mimeMsg.addHeader(header.getKey(), (value != null ? value : ""));
      }

      transport = this.mailSession.getTransport("smtp");
      Properties properties = this.mailSession.getProperties();
      properties.setProperty("mail.smtp.host", this.serverAddress);
      
      //Check if user and password were set
      if ((this.userName != null && !this.userName.isEmpty()) && (this.password != null && !this.password.isEmpty())) {
        properties.put("mail.smtp.auth", "true");
      }
      else {
        properties.put("mail.smtp.auth", "false");
        //If the user name is empty, set the user and password to null values
        if(this.userName != null && this.userName.isEmpty()) {
          // Clearing the fields changes this instance for all later sends, so from then on an
          // empty user name behaves like no user at all.
          this.userName = null;
          this.password = null;
        }
      }
      
      // The server is passed explicitly, so the connection target matches the host property set
      // above.
      transport.connect(this.serverAddress, this.userName, this.password);
      // sendMessage does not update derived headers itself, so saveChanges must run first to write
      // the MIME content headers.
      mimeMsg.saveChanges();
      transport.sendMessage(mimeMsg, recipients);
    } catch ( AddressException e ) {
      // Address parse failures include the offending reference text taken from the exception.
      throw new MailException("Failed to send mail message from:" + this.senderEmail + "  SMTP:" + this.serverAddress + " Ref:" + e.getRef(), e);
    } catch ( Exception e ) {
      throw new MailException("Could not send mail message through SMTP server '" + this.serverAddress + "', from: '" + this.senderEmail + "' . Reason: " + e.getMessage(), e);
    } finally {
      // Close errors are only logged, so they never replace an exception already thrown from the
      // try block.
      if (transport != null) {
        try { transport.close(); } catch (MessagingException e) {
          logger.warn("Failed closing transport when sending email", e); 
        }
      }
    }
  }

  /**
   * The instance initializer runs after the MimeMultipart constructor has set a multipart/mixed
   * content type with a generated boundary. It swaps that boundary for a fixed string.
   */
  private static class AutoSupportMimeMultiPart  extends MimeMultipart {

		private static final String ASUP_MIME_BOUNDARY = "netapp mime boundary";

    {
      try {
        // If parsing fails, the ParseException is ignored and the generated boundary stays in
        // place.
        ContentType type = new ContentType(contentType);
        type.setParameter("boundary", ASUP_MIME_BOUNDARY);
        contentType=type.toString();
      } catch (ParseException ignored){};
    }
  }
}
