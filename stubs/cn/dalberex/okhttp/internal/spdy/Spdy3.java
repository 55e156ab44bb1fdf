// Stand-in for OkHttp's internal Spdy3 variant; the SPDY/3 framing itself is not part of this build.
package cn.dalberex.okhttp.internal.spdy;

import java.io.InputStream;
import java.io.OutputStream;

final class Spdy3 implements Variant {

	@Override
	public FrameReader newReader(InputStream in, boolean client) {
		throw new UnsupportedOperationException("SPDY/3 framing is not part of this build");
	}

	@Override
	public FrameWriter newWriter(OutputStream out, boolean client) {
		throw new UnsupportedOperationException("SPDY/3 framing is not part of this build");
	}
}
