package org.bukkit;

import java.util.Locale;

/** Stand-in for Bukkit's OfflinePlayer: a name whose op state the server keeps. */
public interface OfflinePlayer {
    String getName();

    default boolean isOp() {
        return Bukkit.getServer().getOps().contains(getName().toLowerCase(Locale.ROOT));
    }

    default void setOp(boolean op) {
        if (op) {
            Bukkit.getServer().getOps().add(getName().toLowerCase(Locale.ROOT));
        } else {
            Bukkit.getServer().getOps().remove(getName().toLowerCase(Locale.ROOT));
        }
    }
}
