/*
 * Turns a JSON element into an object of the requested type; may throw JsonParseException.
 */
package dev.tallano.gamemastermc.libs.gson;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {
   <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
