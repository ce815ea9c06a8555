/*
 * Declares an empty class with no fields or methods.
 */
package com.ixmeno.wifimapandreviews.db;

public class DBNetworksInSystem {
}
