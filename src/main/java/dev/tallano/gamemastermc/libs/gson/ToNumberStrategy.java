/*
 * Reads the next numeric value from a JsonReader and returns it as some Number; may throw
 * IOException.
 */
package dev.tallano.gamemastermc.libs.gson;

import dev.tallano.gamemastermc.libs.gson.stream.JsonReader;

import java.io.IOException;

public interface ToNumberStrategy {
   Number readNumber(JsonReader reader) throws IOException;
}
