/*
 * Single-method callback through which HttpService reports each request's success flag and
 * response text.
 */
package com.calvetec.lovebattery.util;

public interface CustomCallback {
    void onResponseResult(boolean isSuccess, String result);
}
