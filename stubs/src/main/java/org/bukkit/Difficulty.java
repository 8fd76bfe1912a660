package org.bukkit;

/** Stand-in for Bukkit's Difficulty. */
public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
