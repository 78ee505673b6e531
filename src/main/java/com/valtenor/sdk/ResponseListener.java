/*
 * Typed as Object so characteristic and descriptor events both fit one method.
 */
package com.valtenor.sdk;

/**
 * Gets the next GATT characteristic or descriptor event of a command.
 */
interface ResponseListener {
    void onResponse(Object characteristic);
}
