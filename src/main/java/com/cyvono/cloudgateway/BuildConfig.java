package com.cyvono.cloudgateway;

/** Automatically generated class. DO NOT MODIFY. */
public final class BuildConfig {
  public final static boolean DEBUG = true;
}
