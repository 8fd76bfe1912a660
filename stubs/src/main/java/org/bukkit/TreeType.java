package org.bukkit;

/** Stand-in for Bukkit's TreeType: the stand-in world grows every kind as the same small oak. */
public enum TreeType {
    TREE, BIG_TREE, BIRCH, REDWOOD
}
