// Stand-in for jbosh's BOSHClientConfig (a BOSH client's settings); the fragment only passes it on.
package cn.melmevo.jbosh;

public final class BOSHClientConfig {
}
