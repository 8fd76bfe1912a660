package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for Bukkit's Mob: a living entity that can target another. */
public class Mob extends LivingEntity {
    private LivingEntity target;

    public Mob(EntityType type, Location location) {
        super(type, location);
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public LivingEntity getTarget() {
        return target;
    }
}
