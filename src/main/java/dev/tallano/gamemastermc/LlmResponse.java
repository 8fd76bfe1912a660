/*
 * Parsed model answer: the text to show the player, plus zero or more actions.
 */
package dev.tallano.gamemastermc;

import java.util.List;

record LlmResponse(String reply, List<LlmAction> actions) {
}
