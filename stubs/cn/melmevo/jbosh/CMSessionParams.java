// Stand-in for jbosh's CMSessionParams (the connection manager's session settings); the fragment only passes it on.
package cn.melmevo.jbosh;

final class CMSessionParams {
}
