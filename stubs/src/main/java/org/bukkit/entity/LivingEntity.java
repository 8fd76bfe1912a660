package org.bukkit.entity;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;

/** Stand-in for Bukkit's LivingEntity: potion effects and equipment; an armor stand is one that is no mob. */
public class LivingEntity extends Entity {
    private final List<PotionEffect> effects = new CopyOnWriteArrayList<>();
    private final EntityEquipment equipment = new EntityEquipment();

    public LivingEntity(EntityType type, Location location) {
        super(type, location);
    }

    protected LivingEntity(EntityType type, UUID uniqueId, Location location) {
        super(type, uniqueId, location);
    }

    /** A new effect replaces one of the same type. */
    public boolean addPotionEffect(PotionEffect effect) {
        effects.removeIf(old -> old.type() == effect.type());
        return effects.add(effect);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return effects;
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }
}
