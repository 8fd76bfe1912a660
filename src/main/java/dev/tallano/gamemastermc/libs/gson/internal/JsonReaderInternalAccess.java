/*
 * Abstract hook with one static INSTANCE slot, through which other code calls promoteNameToValue
 * on a JsonReader. Because the slot is volatile, a value set by one thread is visible to the
 * others.
 */
package dev.tallano.gamemastermc.libs.gson.internal;

import dev.tallano.gamemastermc.libs.gson.stream.JsonReader;

import java.io.IOException;

public abstract class JsonReaderInternalAccess {
   public static volatile JsonReaderInternalAccess INSTANCE;

   public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
