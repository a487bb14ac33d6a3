package com.velsavan.tcpdk.p365you;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
