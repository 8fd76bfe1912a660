/*
 * A TypeAdapter that also exposes, through getSerializationDelegate, another TypeAdapter for the
 * same type.
 */
package dev.tallano.gamemastermc.libs.gson.internal.bind;

import dev.tallano.gamemastermc.libs.gson.TypeAdapter;

public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {
   public abstract TypeAdapter<T> getSerializationDelegate();
}
