/*
 * Delivers an AutoSupport message by posting its compressed attachment file to the configured
 * destination URL. send builds a fresh Apache HttpClient on each call, backed by a TLS context
 * from the destination's trust store when the protocol is HTTPS. It copies the message headers
 * onto the POST and adds an MD5 checksum header that getMD5Checksum computes from the same file.
 * An optional proxy is applied, and any status outside 2xx becomes an AsupException. The response
 * entity and the connection manager are released whether or not the send succeeds.
 */
package com.soltevo.wfa.asup.senders;

import com.soltevo.wfa.asup.AsupException;
import com.soltevo.wfa.asup.AsupMessage;
import com.soltevo.wfa.asup.AsupMessageSender;
import com.soltevo.wfa.asup.dto.AsupConfigurationDto;
import com.soltevo.wfa.asup.dto.AsupProtocol;
import com.soltevo.wfa.common.ssl.AsupTrustStore;
import com.soltevo.wfa.common.ssl.SslCertificateUtils;
import com.soltevo.wfa.common.ssl.TrustStore;
import com.soltevo.wfa.mail.MailConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map.Entry;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * 
 * This class is responsible for sending AutoSupport message via HTTP POST
 * 
 * 
 */
public class HttpSender implements AsupMessageSender {
	private static final Logger logger = Logger.getLogger(HttpSender.class);
	/**
	 * Header carrying the hex MD5 digest of the posted attachment file.
	 */
	private static final String ASUP_CHECKSUM_HEADER = "X-Netapp-asup-payload-checksum";

	private static String getMD5Checksum(File asupFile) {
		StringBuffer sb = new StringBuffer();
		// Reads the file in 4 KiB chunks rather than loading it whole. If opening or reading
		// fails, the failure is only logged and an empty checksum string is returned, so the POST
		// still goes out.
		try (FileInputStream fis = new FileInputStream(asupFile)) {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] dataBytes = new byte[1024 * 4];

			int nread = 0;
			while ((nread = fis.read(dataBytes)) != -1) {
				messageDigest.update(dataBytes, 0, nread);
			}
			byte[] messageDigestBytes = messageDigest.digest();

			for (int i = 0; i < messageDigestBytes.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
				// giving two lower-case digits per byte: 0x0a becomes 0x10a, then "10a", then
				// "0a". The 16 digest bytes give 32 characters.
				sb.append(Integer.toString(
						(messageDigestBytes[i] & 0xff) + 0x100, 16)
						.substring(1));
			}
		} catch (NoSuchAlgorithmException | IOException e) {
			logger.info("Failed to generate MD5 checksum for AutoSupport "
					+ e.getMessage());
		}
		return sb.toString();
	}

	@Override
	public void send(AsupConfigurationDto configDto,
			MailConfiguration mailConfig, AsupMessage asupMessage) {

		DefaultHttpClient client;
		if (configDto.getProtocol().name().equals(AsupProtocol.HTTPS.name())) {
			try {

				String host = SslCertificateUtils.getHostName(configDto
						.getDestination());
				// The port is fixed at 443 both for fetching the trust store and for the https
				// scheme, whatever port the destination URL names.
				int port = 443;
				TrustStore outboundCertificate = new AsupTrustStore(host, port,
						configDto.getProxyHost(), configDto.getProxyPort());

				SSLContext sslContext = SslCertificateUtils
						.getSslContext(outboundCertificate);

				final SchemeRegistry schemeRegistry = new SchemeRegistry();
				final Scheme httpsScheme = new Scheme("https",
						new SSLSocketFactory(sslContext,
								SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER),
						port);

				// The http scheme is registered only when a proxy port is configured; a
				// non-numeric port makes parseInt throw, and the catch below turns that into an
				// AsupException.
				if (!StringUtils.isEmpty(configDto.getProxyPort())) {

					/*
					 * Register a plain http scheme on the proxy port so the
					 * connection to the proxy can be opened
					 */
					final Scheme httpScheme = new Scheme("http",
							PlainSocketFactory.getSocketFactory(),
							Integer.parseInt(configDto.getProxyPort()));
					schemeRegistry.register(httpScheme);
				}

				schemeRegistry.register(httpsScheme);
				final ClientConnectionManager cm = new SingleClientConnManager(
						schemeRegistry);

				client = new DefaultHttpClient(cm);
			} catch (Exception ex) {
				logger.error(ex.getMessage());
				throw new AsupException(
						"Failed sending AutoSupport using HTTPS: "
								+ ex.getMessage());
			}
		} else {
			client = new DefaultHttpClient();
		}
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "filer");

		HttpEntity resEntity = null;
		try {

			HttpPost httppost = new HttpPost(configDto.getDestination());

			for (Entry<String, String> headerParameter : asupMessage
					.getMessageHeaderParameters().entrySet()) {
				httppost.addHeader(headerParameter.getKey(),
						headerParameter.getValue());
			}

			// The attachment file is both the request body, sent as 7z content, and the input of
			// the checksum header, so both describe the same file.
			FileEntity attachment = new FileEntity(
					asupMessage.getMessageAttachmentFile(),
					"application/x-7z-compressed");
			httppost.setEntity(attachment);
			httppost.addHeader(
					ASUP_CHECKSUM_HEADER,
					getMD5Checksum(asupMessage.getMessageAttachmentFile()));
			// A proxy is used only when both host and port are non-empty; for HTTPS this is the
			// port that got the plain http scheme above.
			if (!StringUtils.isEmpty(configDto.getProxyHost())
					&& !StringUtils.isEmpty(configDto.getProxyPort())) {
				HttpHost proxy = new HttpHost(configDto.getProxyHost(),
						Integer.parseInt(configDto.getProxyPort()));
				client.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);
				
				logger.info("Sending AutoSupport to "
						+ configDto.getDestination() + " via proxy "
						+ proxy.getHostName() + ":" + proxy.getPort());
			}
			HttpResponse response = client.execute(httppost);

			resEntity = response.getEntity();

			final StringBuilder sb = new StringBuilder(
					"AutoSupport sent using HTTP(s) \n\tStatus:\t")
					.append(response.getStatusLine());
			if (resEntity != null) {
				sb.append("\n\tResponse content length:\t").append(
						resEntity.getContentLength());
				// The response body is read into the log text only at debug level.
				if (logger.isDebugEnabled()) {
					sb.append("\n-----------------------------------\n")
							.append(EntityUtils.toString(resEntity))
							.append("\n-----------------------------------\n");
				}
			}

			final int statusCode = response.getStatusLine().getStatusCode();
			// Only 2xx codes count as success: 204 passes, while 302 and 500 fail.
			if (statusCode < HttpStatus.SC_OK
					|| statusCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
				logger.error(sb.toString());
				throw new AsupException(
						"Failed sending AutoSupport using HTTP, got: "
								+ response.getStatusLine());
			}
			logger.info(sb.toString());

		} catch (Exception e) {
			// The AsupException thrown for a bad status is also caught here and wrapped again, so
			// callers see every failure with this prefix and the original exception as cause.
			throw new AsupException(
					"Failed sending AutoSupport using HTTP(s) - "
							+ e.getMessage(), e);
		}

		finally {
			try {
				// Runs on every path: the response entity is consumed before the connection
				// manager is shut down, and each call shuts down the client it built itself.
				EntityUtils.consume(resEntity);
			} catch (IOException e) {
				logger.error("Failed closing HTTP response", e);
			}
			client.getConnectionManager().shutdown();
		}

	}
}
