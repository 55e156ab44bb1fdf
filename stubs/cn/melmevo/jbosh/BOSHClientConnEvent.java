// Stand-in for jbosh's BOSHClientConnEvent (a BOSH connection status change); the fragment only names it.
package cn.melmevo.jbosh;

public final class BOSHClientConnEvent {
}
