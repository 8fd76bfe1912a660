package org.bukkit.inventory;

import java.util.Arrays;

/** Stand-in for Bukkit's PlayerInventory: 36 slots; what does not fit is dropped. */
public class PlayerInventory {
    private final ItemStack[] contents = new ItemStack[36];

    public ItemStack[] getContents() {
        return contents.clone();
    }

    public int getSize() {
        return contents.length;
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item;
    }

    public void clear() {
        Arrays.fill(contents, null);
    }

    /** Tops up stacks of the same material first, then fills empty slots, each up to the material's stack size. */
    public void addItem(ItemStack... items) {
        for (ItemStack item : items) {
            int left = item.getAmount();
            int max = item.getType().getMaxStackSize();
            for (int i = 0; i < contents.length && left > 0; i++) {
                if (contents[i] != null && contents[i].getType() == item.getType()) {
                    int added = Math.max(0, Math.min(left, max - contents[i].amount));
                    contents[i].amount += added;
                    left -= added;
                }
            }
            for (int i = 0; i < contents.length && left > 0; i++) {
                if (contents[i] == null) {
                    contents[i] = new ItemStack(item.getType(), Math.min(left, max));
                    left -= contents[i].amount;
                }
            }
        }
    }
}
