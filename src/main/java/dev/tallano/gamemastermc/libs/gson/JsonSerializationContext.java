/*
 * Converts an object to a JSON element, with or without an explicit source type.
 */
package dev.tallano.gamemastermc.libs.gson;

import java.lang.reflect.Type;

public interface JsonSerializationContext {
   JsonElement serialize(Object src);

   JsonElement serialize(Object src, Type typeOfSrc);
}
