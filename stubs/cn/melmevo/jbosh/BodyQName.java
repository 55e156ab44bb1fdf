// Stand-in for jbosh's BodyQName: the qualified name of a BOSH body attribute or element.
package cn.melmevo.jbosh;

import javax.xml.namespace.QName;

public final class BodyQName {

	static final String BOSH_NS_URI = "http://jabber.org/protocol/httpbind";

	private final QName qname;

	private BodyQName(final QName wrapped) {
		qname = wrapped;
	}

	static BodyQName createBOSH(final String local) {
		return new BodyQName(new QName(BOSH_NS_URI, local));
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof BodyQName && qname.equals(((BodyQName) obj).qname);
	}

	@Override
	public int hashCode() {
		return qname.hashCode();
	}
}
