/*
 * Single-method listener through which the SDK reports states and messages.
 */
package com.galdeza.libs.util.data.network;

/**
 * The SDK's result callback: positive states report success, negative ones failure.
 */
public interface Callback {
    void onState(int state, String message, Object tag);
}
