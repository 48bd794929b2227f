/*
 * A single message object that is one case of the LoaderMsg hierarchy.
 */
package com.evvitor.kitchendisplay.network

object CheckUpdates : LoaderMsg()
