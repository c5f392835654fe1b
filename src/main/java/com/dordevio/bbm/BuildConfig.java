package com.dordevio.bbm;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
