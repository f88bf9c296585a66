package com.norsatec.videojoiner;

/**只读类，自动生成*/
public final class BuildConfig {
  public static final boolean DEBUG = false;
}
