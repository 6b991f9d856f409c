package com.zaldevel.jzplatform;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
