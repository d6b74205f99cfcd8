/*
 * Holds two custom permission names, scoped to the app package, as string constants in
 * Manifest.permission.
 */
package com.fenlalor.zaplista;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE=
      "com.fenlalor.zaplista.permission.C2D_MESSAGE";
    public static final java.lang.String MAPS_RECEIVE=
      "com.fenlalor.zaplista.permission.MAPS_RECEIVE";
  }
}
