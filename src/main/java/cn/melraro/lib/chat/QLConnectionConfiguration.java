/*
 * Extends Smack's ConnectionConfiguration with fields for keystore and truststore paths and types,
 * a truststore password, a SASL flag and five certificate-check flags. The constructors pass their
 * arguments to the matching parent constructor unchanged, so the extra fields start at their
 * defaults. SASL starts enabled, every certificate flag starts disabled, and the string fields
 * stay null until set. The accessors only store and return values, with no checks, and the
 * keystore path and type accessors override the parent's and read and write the fields declared
 * here.
 */
package cn.melraro.lib.chat;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.proxy.ProxyInfo;

public class QLConnectionConfiguration extends ConnectionConfiguration {

	/**
	 * Null until setKeystorePath is called.
	 */
	private String keystorePath;
	private String keystoreType;
	private String truststorePath;
	private String truststoreType;
	/**
	 * Kept as a plain String and returned exactly as it was set.
	 */
	private String truststorePassword;

	// 登录是否使用SASL验证
	private boolean saslAuthenticationEnabled = true;
	/**
	 * These flags start false, so every certificate check reads as disabled unless it is set to
	 * true.
	 */
	private boolean verifyRootCAEnabled = false;
	private boolean verifyChainEnabled = false;
	private boolean selfSignedCertificateEnabled = false;
	private boolean notMatchingDomainCheckEnabled = false;
	private boolean expiredCertificatesCheckEnabled = false;

	/**
	 * The extra fields are left at their defaults by every constructor.
	 */
	public QLConnectionConfiguration(String serviceName) {
        super(serviceName);
    }

	public QLConnectionConfiguration(String host, int port) {
        super(host, port);
    }

	public QLConnectionConfiguration(String host, int port, String serviceName) {
        super(host, port, serviceName);
    }

	public QLConnectionConfiguration(String host, int port, String serviceName, ProxyInfo proxy) {
        super(host, port, serviceName, proxy);
    }

	public QLConnectionConfiguration(String host, int port, ProxyInfo proxy) {
        super(host, port, proxy);
    }

	public QLConnectionConfiguration(String host, ProxyInfo proxy) {
        super(host, proxy);
    }

	public boolean isExpiredCertificatesCheckEnabled() {
		return expiredCertificatesCheckEnabled;
	}

	public void setExpiredCertificatesCheckEnabled(
			boolean expiredCertificatesCheckEnabled) {
		this.expiredCertificatesCheckEnabled = expiredCertificatesCheckEnabled;
	}

	public boolean isNotMatchingDomainCheckEnabled() {
		return notMatchingDomainCheckEnabled;
	}

	public void setNotMatchingDomainCheckEnabled(
			boolean notMatchingDomainCheckEnabled) {
		this.notMatchingDomainCheckEnabled = notMatchingDomainCheckEnabled;
	}

	public boolean isSelfSignedCertificateEnabled() {
		return selfSignedCertificateEnabled;
	}

	public void setSelfSignedCertificateEnabled(
			boolean selfSignedCertificateEnabled) {
		this.selfSignedCertificateEnabled = selfSignedCertificateEnabled;
	}

	public boolean isVerifyChainEnabled() {
		return verifyChainEnabled;
	}

	public void setVerifyChainEnabled(boolean verifyChainEnabled) {
		this.verifyChainEnabled = verifyChainEnabled;
	}

	public boolean isVerifyRootCAEnabled() {
		return verifyRootCAEnabled;
	}

	public void setVerifyRootCAEnabled(boolean verifyRootCAEnabled) {
		this.verifyRootCAEnabled = verifyRootCAEnabled;
	}

	public String getTruststoreType() {
		return truststoreType;
	}

	public void setTruststoreType(String truststoreType) {
		this.truststoreType = truststoreType;
	}

	public String getTruststorePassword() {
		return truststorePassword;
	}

	public void setTruststorePassword(String truststorePassword) {
		this.truststorePassword = truststorePassword;
	}
	/**
	 * Overrides the parent getter and returns the value held in this class's keystorePath field.
	 */
	@Override
	public String getKeystorePath(){
		return this.keystorePath;
	}
	@Override
	public void setKeystorePath(String keystorePath){
		this.keystorePath=keystorePath;
	}
	/**
	 * Like the path override, reads this class's keystoreType field.
	 */
	@Override
	public String getKeystoreType(){
		return this.keystoreType;
	}
	@Override
	public void setKeystoreType(String keystoreType){
		this.keystoreType=keystoreType;
	}
	/**
	 * Not an override; the truststore path exists only in this class.
	 */
	public String getTruststorePath(){
		return this.truststorePath;
	}
	public void setTruststorePath(String truststorePath){
		this.truststorePath=truststorePath;
	}

	public boolean isSaslAuthenticationEnabled() {
		return saslAuthenticationEnabled;
	}

	public void setSaslAuthenticationEnabled(boolean saslAuthenticationEnabled) {
		this.saslAuthenticationEnabled = saslAuthenticationEnabled;
	}
}
