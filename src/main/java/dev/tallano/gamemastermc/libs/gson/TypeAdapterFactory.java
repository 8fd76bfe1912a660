/*
 * Creates a TypeAdapter for a requested type token, given the Gson instance in use.
 */
package dev.tallano.gamemastermc.libs.gson;

import dev.tallano.gamemastermc.libs.gson.reflect.TypeToken;

public interface TypeAdapterFactory {
   <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
