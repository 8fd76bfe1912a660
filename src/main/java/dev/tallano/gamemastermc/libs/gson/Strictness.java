/*
 * Three strictness levels, declared in the order LENIENT, LEGACY_STRICT, STRICT.
 */
package dev.tallano.gamemastermc.libs.gson;

public enum Strictness {
   LENIENT,
   LEGACY_STRICT,
   STRICT;
}
