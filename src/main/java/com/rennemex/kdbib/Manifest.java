/*
 * Holds one custom permission name as a constant, referenced as Manifest.permission.JPUSH_MESSAGE.
 */
package com.rennemex.kdbib;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.rennemex.kdbib.permission.JPUSH_MESSAGE";
  }
}
