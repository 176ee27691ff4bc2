package com.brateria.util.concurrent;

import rx.Observer;

/**
 * An Observer that does nothing, for subclasses that override only what they need.
 */
public class ObserverAdapter<T> implements Observer<T> {

  @Override
  public void onCompleted() {
  }

  @Override
  public void onError(Throwable e) {
  }

  @Override
  public void onNext(T t) {
  }
}
