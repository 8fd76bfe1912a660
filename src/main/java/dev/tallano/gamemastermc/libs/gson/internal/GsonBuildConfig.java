/*
 * Holds a single version string constant; the private constructor prevents instantiation.
 */
package dev.tallano.gamemastermc.libs.gson.internal;

public final class GsonBuildConfig {
   public static final String VERSION = "2.11.0";

   private GsonBuildConfig() {
   }
}
