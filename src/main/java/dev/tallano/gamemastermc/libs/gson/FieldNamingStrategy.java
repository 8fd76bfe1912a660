/*
 * Maps a reflected Java field to the string name it translates into.
 */
package dev.tallano.gamemastermc.libs.gson;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {
   String translateName(Field field);
}
