// Stand-in for OkHttp's internal FrameWriter (writes SPDY/HTTP/2 frames); the fragment only names it.
package cn.dalberex.okhttp.internal.spdy;

interface FrameWriter {
}
