package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for Bukkit's Tameable, a class here: a mob that can be tamed and owned. */
public class Tameable extends Mob {
    private boolean tamed;
    private AnimalTamer owner;

    public Tameable(EntityType type, Location location) {
        super(type, location);
    }

    public void setTamed(boolean tamed) {
        this.tamed = tamed;
    }

    public boolean isTamed() {
        return tamed;
    }

    public void setOwner(AnimalTamer owner) {
        this.owner = owner;
    }

    public AnimalTamer getOwner() {
        return owner;
    }
}
