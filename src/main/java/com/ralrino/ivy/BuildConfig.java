package com.ralrino.ivy;

public final class  BuildConfig {
  public final static boolean DEBUG = true;

}
