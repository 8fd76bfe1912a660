package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/**
 * Stand-in for Bukkit's Player: an online player of the stand-in server, with the offline-mode
 * UUID of its name. What it receives is printed by the server.
 */
public class Player extends LivingEntity implements CommandSender, OfflinePlayer, AnimalTamer {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20;
    private int foodLevel = 20;
    private float saturation = 5;
    private int level;
    private float exp;
    private int fireTicks;

    public Player(String name, Location location) {
        super(EntityType.PLAYER, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().deliver(name, message);
    }

    /** An op has every permission; others have those whose plugin.yml default is true. */
    @Override
    public boolean hasPermission(String permission) {
        return isOp() || Bukkit.getPluginManager().getDefaultPermissions().contains(permission);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public double getHealth() {
        return health;
    }

    public double getMaxHealth() {
        // Always 20, whatever Bukkit's max-health attribute would give.
        return 20;
    }

    public void setHealth(double health) {
        // Any value is stored; Bukkit throws for health outside zero to the maximum.
        this.health = health;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public void setFireTicks(int fireTicks) {
        this.fireTicks = fireTicks;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** The player leaves the server and the world. */
    public void kickPlayer(String reason) {
        Bukkit.getOnlinePlayers().remove(this);
        remove();
        Bukkit.getServer().deliver(name, "Kicked: " + reason);
    }
}
