/*
 * Creates frame readers and writers for one protocol variant, with the client flag passed to both.
 * SPDY3 and HTTP_20_DRAFT_06 are the shared instances.
 */
package com.squareup.okhttp.internal.spdy;

import java.io.InputStream;
import java.io.OutputStream;

interface Variant {
  FrameReader newReader(InputStream in, boolean client);

  FrameWriter newWriter(OutputStream out, boolean client);

  Variant SPDY3 = new Spdy3();
  Variant HTTP_20_DRAFT_06 = new Http20Draft06();
}
