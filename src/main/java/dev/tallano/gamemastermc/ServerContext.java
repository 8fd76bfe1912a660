/*
 * Builds a plain-text snapshot of the server for one requesting player: server settings and TPS,
 * the requester in detail, online players, worlds, entities near the requester, and the action
 * type names on offer. snapshotFor is the entry point. The helpers each return or append a single
 * line, and appendPlayer writes straight into the StringBuilder that snapshotFor passes down. The
 * player and entity caps and the run_console flag are read from the plugin config on every call,
 * so a changed config takes effect on the next snapshot.
 */
package dev.tallano.gamemastermc;

import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class ServerContext {
    /**
     * Used here only to read config values.
     */
    private final GameMasterPlugin plugin;

    ServerContext(GameMasterPlugin plugin) {
        this.plugin = plugin;
    }

    String snapshotFor(Player requester) {
        StringBuilder out = new StringBuilder();
        out.append("Server:\n");
        out.append("- name: ").append(Bukkit.getName()).append('\n');
        out.append("- version: ").append(Bukkit.getVersion()).append('\n');
        out.append("- bukkitVersion: ").append(Bukkit.getBukkitVersion()).append('\n');
        out.append("- onlineMode: ").append(Bukkit.getOnlineMode()).append('\n');
        out.append("- maxPlayers: ").append(Bukkit.getMaxPlayers()).append('\n');
        out.append("- allowFlight: ").append(Bukkit.getAllowFlight()).append('\n');
        out.append("- defaultGameMode: ").append(Bukkit.getDefaultGameMode()).append('\n');
        out.append("- motd: ").append(Bukkit.getMotd()).append('\n');
        // The TPS line ends with two newlines so a blank line separates it from the "Requester:"
        // section; later sections start with "\n" for the same reason.
        out.append("- tps: ").append(formatTps()).append("\n\n");

        out.append("Requester:\n");
        appendPlayer(out, requester, true);

        // Defaults to 100 when the key is absent. A negative configured value makes Stream.limit
        // throw IllegalArgumentException.
        int maxPlayers = plugin.getConfig().getInt("access.max-players-listed", 100);
        out.append("\nOnline players:\n");
        // Sorting happens before the limit, so with 150 players online and the default cap, the
        // first 100 names in case-insensitive order are listed.
        Bukkit.getOnlinePlayers().stream()
                .sorted(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER))
                .limit(maxPlayers)
                .forEach(player -> appendPlayer(out, player, false));

        out.append("\nWorlds:\n");
        // One line per world, with the spawn given as block coordinates and chunks and entities
        // given only as counts.
        for (World world : Bukkit.getWorlds()) {
            out.append("- ").append(world.getName())
                    .append(" env=").append(world.getEnvironment())
                    .append(" difficulty=").append(world.getDifficulty())
                    .append(" time=").append(world.getTime())
                    .append(" fullTime=").append(world.getFullTime())
                    .append(" storm=").append(world.hasStorm())
                    .append(" thunder=").append(world.isThundering())
                    .append(" spawn=").append(world.getSpawnLocation().getBlockX()).append(',')
                    .append(world.getSpawnLocation().getBlockY()).append(',')
                    .append(world.getSpawnLocation().getBlockZ())
                    .append(" loadedChunks=").append(world.getLoadedChunks().length)
                    .append(" entities=").append(world.getEntities().size())
                    .append('\n');
        }

        out.append("\nNearby entities around requester:\n");
        int maxEntities = plugin.getConfig().getInt("access.max-nearby-entities", 40);
        // The box reaches 32 blocks from the requester along each axis, 64 blocks across. No sort
        // is applied, so which entities survive the cap (default 40) follows the order Bukkit
        // returns.
        requester.getNearbyEntities(32, 32, 32).stream()
                .limit(maxEntities)
                .map(this::describeEntity)
                .forEach(line -> out.append("- ").append(line).append('\n'));

        // The action list is fixed text built from joined fragments; run_console is added only
        // when access.allow-console-commands is true, which defaults to false.
        out.append("\nAllowed action types: broadcast, say, give_item, teleport_player, set_time, set_weather, effect, gamemode, heal, feed");
        out.append(", set_health, set_food, set_xp, clear_inventory, set_inventory_slot, kick_player, ban_player, pardon_player, op_player, deop_player");
        out.append(", set_block, fill_area, spawn_entity, remove_entities, strike_lightning, create_explosion, generate_tree");
        out.append(", kill_entity, tame_entity, mount_player, set_entity_target, give_mob_equipment, apply_entity_effect, rename_entity");
        out.append(", debug_summary, recent_logs, list_plugins, list_world_entities");
        if (plugin.getConfig().getBoolean("access.allow-console-commands", false)) {
            out.append(", run_console");
        }
        out.append('\n');
        return out.toString();
    }

    /**
     * detailed adds the inventory summary and a fixed note about permissions. snapshotFor passes
     * true only for the requester. Position and health go through round, which gives one decimal.
     */
    private void appendPlayer(StringBuilder out, Player player, boolean detailed) {
        out.append("- ").append(player.getName())
                .append(" uuid=").append(player.getUniqueId())
                .append(" op=").append(player.isOp())
                .append(" gamemode=").append(player.getGameMode())
                .append(" world=").append(player.getWorld().getName())
                .append(" xyz=").append(round(player.getLocation().getX())).append(',')
                .append(round(player.getLocation().getY())).append(',')
                .append(round(player.getLocation().getZ()))
                .append(" health=").append(round(player.getHealth())).append('/').append(round(player.getMaxHealth()))
                .append(" food=").append(player.getFoodLevel())
                .append(" xpLevel=").append(player.getLevel());
        if (detailed) {
            out.append(" inventory=").append(inventorySummary(player));
            out.append(" permissions depend on plugin/server config");
        }
        out.append('\n');
    }

    private String inventorySummary(Player player) {
        // Null and air slots are dropped before at most 36 stacks are kept. For example, contents
        // of null, 3 torches and air give "[3xTORCH]", and an empty inventory gives "[]".
        return Arrays.stream(player.getInventory().getContents())
                .filter(item -> item != null && !item.getType().isAir())
                .limit(36)
                .map(this::describeItem)
                .collect(Collectors.joining(", ", "[", "]"));
    }

    private String describeItem(ItemStack item) {
        return item.getAmount() + "x" + item.getType();
    }

    private String describeEntity(Entity entity) {
        return entity.getType()
                + " uuid=" + entity.getUniqueId()
                + " world=" + entity.getWorld().getName()
                + " xyz=" + round(entity.getLocation().getX()) + ","
                + round(entity.getLocation().getY()) + ","
                + round(entity.getLocation().getZ())
                + " name=" + (entity.getCustomName() == null ? "" : entity.getCustomName());
    }

    private String formatTps() {
        try {
            // Each average from getTPS is formatted to two decimals and the values are
            // comma-joined. If the running server's API has no getTPS, the NoSuchMethodError is
            // caught and "unavailable" is reported instead.
            return Arrays.stream(Bukkit.getServer().getTPS())
                    .mapToObj(tps -> String.format("%.2f", tps))
                    .collect(Collectors.joining(", "));
        } catch (NoSuchMethodError ignored) {
            return "unavailable";
        }
    }

    private String round(double value) {
        // For example, 12.36 becomes "12.4" and 20.0 becomes "20.0".
        return String.format("%.1f", value);
    }
}
