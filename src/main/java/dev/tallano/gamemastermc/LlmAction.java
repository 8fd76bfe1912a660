/*
 * Holds one parsed action: its type name and argument object.
 */
package dev.tallano.gamemastermc;

import dev.tallano.gamemastermc.libs.gson.JsonObject;

record LlmAction(String type, JsonObject args) {
}
