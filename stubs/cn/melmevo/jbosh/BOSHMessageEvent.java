// Stand-in for jbosh's BOSHMessageEvent (a BOSH message sent or received); the fragment only names it.
package cn.melmevo.jbosh;

public final class BOSHMessageEvent {
}
