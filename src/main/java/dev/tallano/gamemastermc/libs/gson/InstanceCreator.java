/*
 * Supplies a new instance on request for a given reflected type.
 */
package dev.tallano.gamemastermc.libs.gson;

import java.lang.reflect.Type;

public interface InstanceCreator<T> {
   T createInstance(Type type);
}
