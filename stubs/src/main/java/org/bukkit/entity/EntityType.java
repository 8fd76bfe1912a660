package org.bukkit.entity;

import java.util.function.BiFunction;

import org.bukkit.Location;

/** Stand-in for Bukkit's EntityType: each type knows which stand-in class it spawns as. */
public enum EntityType {
    /**
     * Only these eight types exist here.
     */
    PLAYER(null), ZOMBIE(Mob::new), COW(Mob::new), WOLF(Tameable::new), HORSE(Tameable::new),
    ARMOR_STAND(LivingEntity::new), MINECART(Entity::new), LIGHTNING_BOLT(Entity::new);

    private final BiFunction<EntityType, Location, Entity> factory;

    EntityType(BiFunction<EntityType, Location, Entity> factory) {
        this.factory = factory;
    }

    public Entity create(Location location) {
        if (factory == null) {
            throw new IllegalArgumentException("Cannot spawn an entity of type " + this);
        }
        return factory.apply(this, location);
    }
}
