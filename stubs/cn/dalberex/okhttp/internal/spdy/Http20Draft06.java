// Stand-in for OkHttp's internal Http20Draft06 variant; the HTTP/2 draft 06 framing itself is not part of this build.
package cn.dalberex.okhttp.internal.spdy;

import java.io.InputStream;
import java.io.OutputStream;

final class Http20Draft06 implements Variant {

	@Override
	public FrameReader newReader(InputStream in, boolean client) {
		throw new UnsupportedOperationException("HTTP/2 draft 06 framing is not part of this build");
	}

	@Override
	public FrameWriter newWriter(OutputStream out, boolean client) {
		throw new UnsupportedOperationException("HTTP/2 draft 06 framing is not part of this build");
	}
}
