/*
 * Lets any object ride inside a Bundle by wrapping it in something that claims to be Serializable,
 * and unwrap casts the stored value back. The wrapper only works while the Bundle stays in memory,
 * because writeObject and readObject both throw as soon as real serialization is attempted.
 */
package com.brateria.socketio;

import android.os.Bundle;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

// wrapper that allows arbitrary objects to be placed within a Bundle
// actual serialization is refused
public class LocalExtraWrapper implements Serializable {
  private static final long serialVersionUID = 0;

  public final Object value;

  public LocalExtraWrapper(final Object value) {
    this.value = value;
  }

  @SuppressWarnings("unchecked")
  public static <A extends Object> A unwrap(final Bundle extras, final String key) {
    // A missing key makes getSerializable return null, so reading value throws
    // NullPointerException, and a non-wrapper under the key throws ClassCastException. The cast to
    // A is unchecked, so a wrong type only fails where the caller assigns the result.
    return (A) ((LocalExtraWrapper) extras.getSerializable(key)).value;
  }

  // serialization is not supported
  private void writeObject(ObjectOutputStream os) throws IOException {
    throw new RuntimeException(LocalExtraWrapper.class.getName() + "is not Serializable");
  }

  private void readObject(final ObjectInputStream is) throws IOException, ClassNotFoundException {
    throw new RuntimeException(LocalExtraWrapper.class.getName() + "is not Serializable");
  }
}
