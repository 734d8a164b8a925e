/*
 * Holds the app's custom C2D and JPush message permission names as string constants.
 */
package com.pribemex.novatek;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.tutk.Novatek.permission.C2D_MESSAGE";
    public static final String JPUSH_MESSAGE = "com.tutk.Novatek.permission.JPUSH_MESSAGE";
  }
}
