/*
 * Holds permission name strings as constants, grouped in a nested class named permission.
 */
package jp.co.obnoto.expoapp;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "jp.co.obnoto.wsew.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "jp.co.obnoto.wsew.permission.MAPS_RECEIVE";
  }
}
