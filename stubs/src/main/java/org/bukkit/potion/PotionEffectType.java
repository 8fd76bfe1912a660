package org.bukkit.potion;

import java.util.Arrays;

/** Stand-in for Bukkit's PotionEffectType: a few effects, found by name without regard to case. */
public enum PotionEffectType {
    SPEED, SLOWNESS, REGENERATION, NIGHT_VISION, INVISIBILITY, GLOWING;

    public static PotionEffectType getByName(String name) {
        return Arrays.stream(values()).filter(type -> type.name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public String getName() {
        return name();
    }
}
