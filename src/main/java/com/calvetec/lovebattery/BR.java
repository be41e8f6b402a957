/*
 * Holds a single binding-resource constant, _all, fixed at zero.
 */
package com.calvetec.lovebattery;

public class BR {
  public static final int _all = 0;
}
