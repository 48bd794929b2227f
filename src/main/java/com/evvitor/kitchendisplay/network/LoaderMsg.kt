/*
 * Sealed root of loader messages; its subclasses must share this package.
 */
package com.evvitor.kitchendisplay.network

sealed class LoaderMsg
