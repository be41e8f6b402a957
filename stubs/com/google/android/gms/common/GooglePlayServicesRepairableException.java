/*
 * Stand-in for Google Play services' advertising id (an ad service that can't be had here): only
 * the members the app calls.
 */
package com.google.android.gms.common;

/**
 * Lacks the library's status code and recovery intent.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
