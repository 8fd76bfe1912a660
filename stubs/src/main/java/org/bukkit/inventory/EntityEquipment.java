package org.bukkit.inventory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Bukkit's EntityEquipment: the item in each of six slots, by slot name. */
public class EntityEquipment {
    private final Map<String, ItemStack> items = new ConcurrentHashMap<>();

    /**
     * Takes a slot name here; Bukkit's getItem takes an EquipmentSlot.
     */
    public ItemStack getItem(String slot) {
        return items.get(slot);
    }

    public void setItemInMainHand(ItemStack item) {
        items.put("hand", item);
    }

    public void setItemInOffHand(ItemStack item) {
        items.put("offhand", item);
    }

    public void setHelmet(ItemStack item) {
        items.put("head", item);
    }

    public void setChestplate(ItemStack item) {
        items.put("chest", item);
    }

    public void setLeggings(ItemStack item) {
        items.put("legs", item);
    }

    public void setBoots(ItemStack item) {
        items.put("feet", item);
    }
}
