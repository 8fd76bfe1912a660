/*
 * Stores lower-cased names only, dropping the reason, expiry and source that Bukkit keeps.
 */
package org.bukkit;

import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Bukkit's BanList: the server's bans by name. */
public class BanList {
    public enum Type { NAME }

    private final Set<String> names = ConcurrentHashMap.newKeySet();

    public void addBan(String target, String reason, Date expires, String source) {
        names.add(target.toLowerCase(Locale.ROOT));
    }

    public void pardon(String target) {
        names.remove(target.toLowerCase(Locale.ROOT));
    }

    public boolean isBanned(String target) {
        return names.contains(target.toLowerCase(Locale.ROOT));
    }
}
