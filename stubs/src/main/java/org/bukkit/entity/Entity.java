package org.bukkit.entity;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.World;

/** Stand-in for Bukkit's Entity: a plain entity (a minecart, a lightning bolt) in a stand-in World. */
public class Entity {
    private final EntityType type;
    private final UUID uniqueId;
    private final List<Entity> passengers = new CopyOnWriteArrayList<>();
    private Location location;
    private String customName;
    private boolean customNameVisible;

    public Entity(EntityType type, Location location) {
        this(type, UUID.randomUUID(), location);
    }

    protected Entity(EntityType type, UUID uniqueId, Location location) {
        this.type = type;
        this.uniqueId = uniqueId;
        this.location = location;
    }

    public EntityType getType() {
        return type;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Always succeeds and leaves passengers behind; Bukkit refuses to teleport an entity that
     * carries passengers.
     */
    public boolean teleport(Location to) {
        getWorld().getEntities().remove(this);
        location = to;
        to.getWorld().getEntities().add(this);
        return true;
    }

    public Collection<Entity> getNearbyEntities(double x, double y, double z) {
        Collection<Entity> nearby = getWorld().getNearbyEntities(location, x, y, z);
        nearby.remove(this);
        return nearby;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setCustomNameVisible(boolean customNameVisible) {
        this.customNameVisible = customNameVisible;
    }

    public void remove() {
        getWorld().getEntities().remove(this);
    }

    public boolean addPassenger(Entity passenger) {
        // Just appends, with no check against adding the same entity twice or itself, and the
        // passenger does not move.
        return passengers.add(passenger);
    }

    public List<Entity> getPassengers() {
        return passengers;
    }
}
