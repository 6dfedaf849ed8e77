/*
 * Compile-time settings: a billing log switch and the billing public key.
 */
package com.application;

public interface Constants {
    boolean INAPP_LOGS_STATUS = true;

    String INAPP_PUBLIC_KEY = "YOUR_INAPP_PUBLIC_KEY";
}
