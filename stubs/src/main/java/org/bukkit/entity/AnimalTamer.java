package org.bukkit.entity;

/** Stand-in for Bukkit's AnimalTamer. */
public interface AnimalTamer {
    String getName();
}
