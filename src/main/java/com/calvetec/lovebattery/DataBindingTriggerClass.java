/*
 * Declares an empty public class with no fields or methods.
 */
package com.calvetec.lovebattery;

public class DataBindingTriggerClass {
}
