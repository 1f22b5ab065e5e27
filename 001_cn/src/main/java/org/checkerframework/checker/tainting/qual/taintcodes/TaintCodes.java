/*
 * Declares five fixed int constants as compile-time literals inside a final class that has no
 * methods.
 */
package org.checkerframework.checker.tainting.qual.taintcodes;

public final class TaintCodes {

  public static final int TAG_CODE_1 = -983861506;

  public static final int TAG_CODE_2 = 1615723303;

  public static final int TAG_CODE_3 = -1707227510;

  public static final int TAG_CODE_4 = 1686181561;

  public static final int TAG_CODE_5 = -1863865069;
}
