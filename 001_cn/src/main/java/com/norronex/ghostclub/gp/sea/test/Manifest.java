/*
 * Exposes one permission name as a compile-time String constant, nested inside a static holder
 * class.
 */
package com.norronex.ghostclub.gp.sea.test;

public final class Manifest {
  public static final class permission {
    public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "com.norronex.ghostclub.gp.sea.test.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
  }
}
