package com.ixlaren.siae;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
