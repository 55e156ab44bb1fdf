package com.squareup.okhttp;

/**
 * Where a HTTP response comes from.
 */
public enum ResponseSource {
  /** The response is provided by the cache. */
  CACHE,

  /**
   * The response is sent by the origin server after it confirmed the currently
   * cached response is valid.
   */
  CONDITIONAL_CACHE,

  /**
   * The response is provided by the origin server and has not been validated
   * by a conditional GET.
   */
  NETWORK;

  /** Returns true if this source requires a network fetch. */
  public boolean requiresConnection() {
    return this == CONDITIONAL_CACHE || this == NETWORK;
  }
}
