/*
 * Custom conversion of one JSON element into a T, given the target type and a context for nested
 * values.
 */
package dev.tallano.gamemastermc.libs.gson;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {
   T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException;
}
