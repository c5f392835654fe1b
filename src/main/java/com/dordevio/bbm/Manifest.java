/*
 * Holds the app's permission name as a string constant.
 */
package com.dordevio.bbm;

public final class Manifest {
  public static final class permission {
    public static final String bbm = "getui.permission.GetuiService.com.dordevio.bbm";
  }
}
