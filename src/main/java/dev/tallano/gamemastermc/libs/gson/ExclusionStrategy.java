/*
 * Callback answering whether a given field or a given class is to be skipped.
 */
package dev.tallano.gamemastermc.libs.gson;

public interface ExclusionStrategy {
   boolean shouldSkipField(FieldAttributes field);

   boolean shouldSkipClass(Class<?> clazz);
}
