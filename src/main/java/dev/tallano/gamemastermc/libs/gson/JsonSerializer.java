/*
 * Custom conversion of a T into a JSON element, given its declared type and a context for nested
 * values.
 */
package dev.tallano.gamemastermc.libs.gson;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {
   JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
