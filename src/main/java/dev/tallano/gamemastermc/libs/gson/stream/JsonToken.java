/*
 * Kinds of token a JSON stream reader can report, with END_DOCUMENT marking the end of input.
 */
package dev.tallano.gamemastermc.libs.gson.stream;

public enum JsonToken {
   BEGIN_ARRAY,
   END_ARRAY,
   BEGIN_OBJECT,
   END_OBJECT,
   NAME,
   STRING,
   NUMBER,
   BOOLEAN,
   NULL,
   END_DOCUMENT;
}
