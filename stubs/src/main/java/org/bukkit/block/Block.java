package org.bukkit.block;

import org.bukkit.Material;

/** Stand-in for Bukkit's Block: one position's material in a stand-in World. */
public class Block {
    private Material type;

    public Block(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type, boolean applyPhysics) {
        this.type = type;
    }
}
