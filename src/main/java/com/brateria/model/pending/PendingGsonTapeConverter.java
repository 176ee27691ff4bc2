/*
 * Turns queued requests into bytes for a file-backed Tape queue and back. Each entry is one
 * character holding the request type's code, followed by the request written as Gson JSON. Reading
 * takes that first character to pick the concrete class and lets Gson parse the rest into it.
 */
package com.brateria.model.pending;

import com.google.gson.Gson;
import com.brateria.util.GsonUtils;
import com.brateria.util.IoUtils;
import com.squareup.tape.FileObjectQueue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class PendingGsonTapeConverter implements FileObjectQueue.Converter<PendingRequest> {

  /**
   * Because codes come from enum ordinals, reordering or inserting PendingRequestType constants
   * changes which class already queued entries decode to.
   */
  private static final int offset = 33; // request type codes are stored shifted by this offset
  private static final Gson gson = GsonUtils.uniqueInstance();

  @Override
  public PendingRequest from(final byte[] bytes) throws IOException {
    final Reader reader =  new InputStreamReader(new ByteArrayInputStream(bytes));
    int firstChar = -1;
    PendingRequestType pendingRequestType = null;
    try {
      // An empty entry reads -1, which fromCode maps to null, so it is reported as an unsupported
      // code.
      firstChar = reader.read();
      pendingRequestType = fromCode(firstChar);

      if (pendingRequestType == null) {
        throw new IOException("unsupported code '" + firstChar + "'");
      }

      final Class<? extends PendingRequest> clazz = pendingRequestType.clazz;
      return gson.fromJson(reader, clazz);
    } catch (final IOException ex) {
      throw new IOException("deserializing " + firstChar + "/" + pendingRequestType, ex);
    }
  }

  @Override
  public void toStream(final PendingRequest object, final OutputStream bytes) throws IOException {
    final Writer w = new OutputStreamWriter(bytes);
    try {
      // The code goes first, e.g. ordinal 2 is written as character 35, which fromCode turns back
      // into 35 - 33 = 2.
      w.write(toCode(object.type()));
      gson.toJson(object, w);
    } finally {
      // Closing the writer is what flushes its buffered text into the stream.
      IoUtils.closeQuietly(w);
    }
  }

  // maps the first character of a stored entry back to its request type
  private static PendingRequestType fromCode(int c) {
    if (c >= 0) {
      PendingRequestType[] values = PendingRequestType.values();
      int offsetted = c - offset;

      if (offsetted < values.length) {
        return values[offsetted];
      }
    }
    return null;
  }

  private static int toCode(PendingRequestType type) {
    return type.ordinal() + offset;
  }
}
