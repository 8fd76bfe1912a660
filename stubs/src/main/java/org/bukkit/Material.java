package org.bukkit;

import java.util.Arrays;

/** Stand-in for Bukkit's Material: the few materials the prompt, config and tests use; a stack size of 0 marks a block that is no item. */
public enum Material {
    AIR(0), WATER(0), STONE(64), DIRT(64), GRASS_BLOCK(64), GLASS(64), OAK_LOG(64), OAK_LEAVES(64),
    DIAMOND(64), DIAMOND_SWORD(1), IRON_SWORD(1);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public static Material matchMaterial(String name) {
        return Arrays.stream(values()).filter(material -> material.name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public boolean isItem() {
        return maxStackSize > 0;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
