package com.brateria.util.ga;

/**
 * An activity whose screen name changes with its mode; asked at each screen view.
 */
public interface GaScreenNameProvider {
  String getGaScreenName();
}
