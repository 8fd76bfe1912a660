/*
 * Produces a T on each call to construct, which takes no arguments.
 */
package dev.tallano.gamemastermc.libs.gson.internal;

public interface ObjectConstructor<T> {
   T construct();
}
