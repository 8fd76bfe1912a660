package org.bukkit;

/** Stand-in for Bukkit's Chunk: a 16x16 column, by chunk coordinates. */
public record Chunk(int x, int z) {
}
