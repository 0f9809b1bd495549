/*
 * Holds a single public constant, _all, set to zero.
 */
package com.cynono.global;

public class BR {
  public static final int _all = 0;
}
