package cn.melraro.lib.chat;

import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.X509TrustManager;

/**
 * Checks the XMPP server's certificate chain as the configuration asks: chain signatures, a root
 * known to the truststore (or, if allowed, a self-signed certificate), the server name against
 * the certificate's names, and the validity dates. A check that is turned off is skipped.
 */
public class ServerTrustManager implements X509TrustManager {

	private static final String LOGTAG = "ServerTrustManager";
	private static final Pattern CN_PATTERN = Pattern.compile("(?i)(cn=)([^,]*)");

	private final QLConnectionConfiguration configuration;
	/** The XMPP domain the certificate must name. */
	private final String server;
	private KeyStore trustStore;

	public ServerTrustManager(String server, QLConnectionConfiguration configuration) {
		this.configuration = configuration;
		this.server = server;
		InputStream in = null;
		try {
			trustStore = KeyStore.getInstance(configuration.getTruststoreType());
			if (configuration.getTruststorePath() != null) {
				in = new FileInputStream(configuration.getTruststorePath());
			}
			String password = configuration.getTruststorePassword();
			trustStore.load(in, password == null ? null : password.toCharArray());
		} catch (Exception e) {
			Log.w(LOGTAG, "truststore not loaded, root CA check turned off", e);
			trustStore = null;
			configuration.setVerifyRootCAEnabled(false);
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		if (chain == null || chain.length == 0) {
			throw new CertificateException("no certificate from " + server);
		}
		int last = chain.length - 1;

		if (configuration.isVerifyChainEnabled()) {
			for (int i = 0; i < last; i++) {
				X509Certificate cert = chain[i];
				X509Certificate issuer = chain[i + 1];
				if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
					throw new CertificateException("certificate chain is broken at " + i);
				}
				try {
					cert.verify(issuer.getPublicKey());
				} catch (Exception e) {
					throw new CertificateException("signature not verified at " + i, e);
				}
			}
		}

		if (configuration.isVerifyRootCAEnabled()) {
			boolean trusted = false;
			try {
				trusted = trustStore.getCertificateAlias(chain[last]) != null;
			} catch (Exception e) {
				Log.w(LOGTAG, "truststore lookup failed", e);
			}
			if (!trusted && chain.length == 1 && configuration.isSelfSignedCertificateEnabled()) {
				trusted = true;
			}
			if (!trusted) {
				throw new CertificateException("root certificate not trusted for " + server);
			}
		}

		if (configuration.isNotMatchingDomainCheckEnabled()) {
			List<String> names = getNames(chain[0]);
			if (!matches(names)) {
				throw new CertificateException("certificate names " + names + " do not match "
						+ server);
			}
		}

		if (configuration.isExpiredCertificatesCheckEnabled()) {
			Date now = new Date();
			for (X509Certificate cert : chain) {
				cert.checkValidity(now);
			}
		}
	}

	/**
	 * "*.example.org" matches any direct subdomain of example.org.
	 */
	private boolean matches(List<String> names) {
		for (String name : names) {
			if (name.equalsIgnoreCase(server)) {
				return true;
			}
			if (name.startsWith("*.")) {
				String suffix = name.substring(1);
				int dot = server.indexOf('.');
				if (dot > 0 && server.substring(dot).equalsIgnoreCase(suffix)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The DNS names of the certificate (subjectAltName), else its subject CN.
	 */
	private static List<String> getNames(X509Certificate cert) {
		List<String> names = new ArrayList<String>();
		try {
			Collection<List<?>> alt = cert.getSubjectAlternativeNames();
			if (alt != null) {
				for (List<?> entry : alt) {
					// 2 is dNSName
					if (entry.size() >= 2 && Integer.valueOf(2).equals(entry.get(0))) {
						names.add(entry.get(1).toString());
					}
				}
			}
		} catch (CertificateParsingException e) {
		}
		if (names.isEmpty()) {
			Matcher m = CN_PATTERN.matcher(cert.getSubjectX500Principal().getName());
			if (m.find()) {
				names.add(m.group(2));
			}
		}
		return names;
	}
}
