/*
 * Supplies SSL sockets for LDAP connections that check server certificates against the LDAP trust
 * store. The constructor builds an SSLContext from LdapTrustStore through SslCertificateUtils and
 * keeps that context's socket factory. Every override passes its call unchanged to this factory.
 * getDefault builds a new instance, and so a new context, on every call.
 */
package com.soltevo.wfa.ldap.secure;

import com.soltevo.wfa.common.ssl.LdapTrustStore;
import com.soltevo.wfa.common.ssl.SslCertificateUtils;
import com.soltevo.wfa.common.ssl.TrustStore;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CertificateValidationSSLSocketFactory extends SSLSocketFactory {
	private static final Logger logger = LogManager.getLogger(CertificateValidationSSLSocketFactory.class);
	private SSLSocketFactory sslSocketFactory;

	/**
	 * Any failure while building the context is logged and rethrown as IllegalStateException, so
	 * an instance never exists without a delegate.
	 */
	public CertificateValidationSSLSocketFactory() {
		try {
			final TrustStore ldapStore = new LdapTrustStore();
			final SSLContext sslContext = SslCertificateUtils.getSslContext(ldapStore);
			sslSocketFactory = sslContext.getSocketFactory();
		} catch (Exception e) {
			logger.error("Failed to create an SSL factory", e);
			throw new IllegalStateException("Failed to create an SSL factory", e);
		}
	}

	/**
	 * A static no-argument getDefault is what JNDI's LDAP provider calls on a class named as its
	 * socket factory.
	 */
	public static SocketFactory getDefault() {
		return new CertificateValidationSSLSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return sslSocketFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return sslSocketFactory.getSupportedCipherSuites();
	}


	/**
	 * Puts SSL over a socket that is already connected; autoClose decides whether closing the SSL
	 * socket also closes the underlying one.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return sslSocketFactory.createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return sslSocketFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return sslSocketFactory.createSocket(host, port, localAddress, localPort);
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		return sslSocketFactory.createSocket(address, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return sslSocketFactory.createSocket(address, port, localAddress, localPort);
	}


}
