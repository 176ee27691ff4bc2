package com.brateria.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Random;

import retrofit.RetrofitError;
import retrofit.client.Response;

public final class IoUtils {

  public static final Charset UTF_8 = Charset.forName("UTF-8");

  private static final Random random = new Random();

  /**
   * Closes c, ignoring a null c and any IOException.
   */
  public static void closeQuietly(Closeable c) {
    if (c == null) {
      return;
    }
    try {
      c.close();
    } catch (IOException e) {
      // ignored
    }
  }

  /**
   * Copies all of in to out, leaving both open, and returns the byte count.
   */
  public static long copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[8192];
    long total = 0;
    int n;
    while ((n = in.read(buf)) != -1) {
      out.write(buf, 0, n);
      total += n;
    }
    return total;
  }

  /**
   * The next retry delay: twice the current one, at most max.
   */
  public static long exponentialBackoff(long currentDelay, long maxDelay) {
    return Math.min(currentDelay * 2, maxDelay);
  }

  /**
   * A jittered delay in [delay/2, delay], so clients that failed together don't retry together.
   */
  public static long randomDelay(long delay) {
    long half = delay / 2;
    return half + (long) (random.nextDouble() * (delay - half));
  }

  /**
   * True for a RetrofitError that got past the network, i.e. the server answered (with a body).
   */
  public static boolean isNonNetworkRetrofitError(Throwable t) {
    return t instanceof RetrofitError && ((RetrofitError) t).getKind() != RetrofitError.Kind.NETWORK;
  }

  /**
   * The HTTP status of the error's response, or -1 when there was no response.
   */
  public static int retrofitHttpStatus(RetrofitError e) {
    Response r = e.getResponse();
    return r != null ? r.getStatus() : -1;
  }

  /**
   * The error's response body parsed as a JSON object. Throws when there is no body or it is not
   * a JSON object.
   */
  public static JsonObject retrofitHttpBodyJson(RetrofitError e) throws IOException {
    return new JsonParser().parse(retrofitBodyString(e.getResponse())).getAsJsonObject();
  }

  static String retrofitBodyString(Response r) throws IOException {
    if (r == null || r.getBody() == null) {
      return null;
    }
    InputStream in = r.getBody().in();
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      copy(in, out);
      return new String(out.toByteArray(), UTF_8);
    } finally {
      closeQuietly(in);
    }
  }

  private IoUtils() {}
}
