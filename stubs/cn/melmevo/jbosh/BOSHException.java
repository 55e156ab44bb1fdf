// Stand-in for jbosh's BOSHException: a BOSH protocol or transport error.
package cn.melmevo.jbosh;

public class BOSHException extends Exception {
	public BOSHException(final String msg) {
		super(msg);
	}
}
