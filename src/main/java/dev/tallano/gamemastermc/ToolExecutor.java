/*
 * Carries out one LlmAction, named by a type string with a JSON argument object, as a Bukkit call
 * on the server and reports the outcome as a ToolResult. execute lowercases the type and picks a
 * handler. Each handler reads its arguments through small typed readers that return a default when
 * a key is absent or JSON null, and most clamp numbers into fixed ranges. Lookup helpers for
 * players, worlds, entities, materials and locations throw IllegalArgumentException on bad input.
 * execute turns that, or any other RuntimeException, into a failed result, so handlers never check
 * those cases themselves.
 */
package dev.tallano.gamemastermc;

import dev.tallano.gamemastermc.libs.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

final class ToolExecutor {
	/**
	 * Upper bound on blocks changed by one fill_area call; a 32 by 32 by 32 cube is exactly 32,768
	 * and passes, so one more layer in any direction is refused.
	 */
	private static final int MAX_FILL_BLOCKS = 32_768;

	/**
	 * Read only by runConsole, to check the config switch for console commands.
	 */
	private final GameMasterPlugin plugin;

	ToolExecutor(GameMasterPlugin plugin) {
		this.plugin = plugin;
	}

	/**
	 * Maps an action type, matched case-insensitively and with several aliases, to its handler. An
	 * unrecognised type is a failed result rather than an exception. Exceptions from handlers and
	 * helpers include unknown names passed to valueOf, malformed UUIDs, wrong JSON value types and
	 * missing players or worlds. All of them are caught below and reported with their message.
	 */
	ToolResult execute(Player requester, LlmAction action) {
		try {
			// Locale.ROOT keeps the lowercasing independent of the server's default locale, so a
			// type such as "GIVE_ITEM" still matches its case label everywhere.
			return switch (action.type().toLowerCase(Locale.ROOT)) {
				case "broadcast" -> broadcast(action.args());
				case "say" -> say(action.args());
				case "give_item" -> giveItem(action.args());
				case "teleport_player" -> teleportPlayer(action.args());
				case "set_time" -> setTime(action.args());
				case "set_weather" -> setWeather(action.args());
				case "effect", "apply_entity_effect" -> effect(action.args());
				case "gamemode" -> gamemode(action.args());
				case "heal" -> heal(action.args());
				case "feed" -> feed(action.args());
				case "set_health" -> setHealth(action.args());
				case "set_food" -> setFood(action.args());
				case "set_xp" -> setXp(action.args());
				case "clear_inventory" -> clearInventory(action.args());
				case "set_inventory_slot" -> setInventorySlot(action.args());
				case "kick_player" -> kickPlayer(action.args());
				case "ban_player" -> banPlayer(action.args());
				case "pardon_player" -> pardonPlayer(action.args());
				case "op_player" -> opPlayer(action.args(), true);
				case "deop_player" -> opPlayer(action.args(), false);
				case "set_block" -> setBlock(action.args());
				case "fill_area" -> fillArea(action.args());
				case "spawn_entity", "spawn_mob" -> spawnEntity(action.args());
				case "remove_entities" -> removeEntities(action.args());
				case "strike_lightning" -> strikeLightning(action.args());
				case "create_explosion" -> createExplosion(action.args());
				case "generate_tree" -> generateTree(action.args());
				case "kill_entity" -> killEntity(action.args());
				case "tame_entity" -> tameEntity(action.args());
				case "mount_player" -> mountPlayer(action.args());
				case "set_entity_target" -> setEntityTarget(action.args());
				case "give_mob_equipment" -> giveMobEquipment(action.args());
				case "rename_entity" -> renameEntity(action.args());
				case "debug_summary", "server_performance" -> debugSummary();
				case "recent_logs", "get_recent_logs" -> recentLogs(action.args());
				case "list_plugins" -> listPlugins();
				case "list_world_entities" -> listWorldEntities(action.args());
				case "run_console" -> runConsole(requester, action.args());
				default -> ToolResult.fail("Unknown action: " + action.type());
			};
		} catch (RuntimeException error) {
			// getMessage can be null, in which case the text ends with "failed: null".
			return ToolResult.fail(action.type() + " failed: " + error.getMessage());
		}
	}

	private ToolResult broadcast(JsonObject args) {
		// A missing message broadcasts an empty line after colour codes are translated.
		Bukkit.broadcastMessage(GameMasterPlugin.color(text(args, "message", "")));
		return ToolResult.ok("Broadcasted message.");
	}

	private ToolResult say(JsonObject args) {
		Player player = requirePlayer(args);
		player.sendMessage(GameMasterPlugin.color(text(args, "message", "")));
		return ToolResult.ok("Sent message to " + player.getName() + ".");
	}

	private ToolResult giveItem(JsonObject args) {
		Player player = requirePlayer(args);
		Material material = requireMaterial(args, "material", true);
		// The amount is clamped between 1 and 36 stacks of the material; for a material that
		// stacks to 64 the cap is 2304, and zero or negative requests become 1.
		int amount = Math.max(1, Math.min(number(args, "amount", 1), material.getMaxStackSize() * 36));
		player.getInventory().addItem(new ItemStack(material, amount));
		return ToolResult.ok("Gave " + amount + " " + material + " to " + player.getName() + ".");
	}

	private ToolResult teleportPlayer(JsonObject args) {
		Player player = requirePlayer(args);
		// World and each coordinate default to the player's current ones, and yaw and pitch are
		// always kept, so only the given axes change.
		World world = Bukkit.getWorld(text(args, "world", player.getWorld().getName()));
		if (world == null) {
			return ToolResult.fail("Unknown world.");
		}
		player.teleport(new Location(world, decimal(args, "x", player.getLocation().getX()), decimal(args, "y", player.getLocation().getY()), decimal(args, "z", player.getLocation().getZ()), player.getLocation().getYaw(), player.getLocation().getPitch()));
		return ToolResult.ok("Teleported " + player.getName() + ".");
	}

	private ToolResult setTime(JsonObject args) {
		World world = requireWorld(args);
		// Time is clamped to 0..24000 and defaults to 1000 when absent, so 30000 becomes 24000.
		long time = Math.max(0, Math.min(24_000, longNumber(args, "time", 1_000)));
		world.setTime(time);
		return ToolResult.ok("Set time in " + world.getName() + " to " + time + ".");
	}

	private ToolResult setWeather(JsonObject args) {
		World world = requireWorld(args);
		// Both flags default to false, so an action with no arguments clears rain and thunder.
		world.setStorm(bool(args, "storm", false));
		world.setThundering(bool(args, "thunder", false));
		return ToolResult.ok("Set weather in " + world.getName() + ".");
	}

	private ToolResult effect(JsonObject args) {
		// The effect is resolved by raw name before any target lookup, so an unknown effect fails
		// without needing a valid player.
		PotionEffectType type = PotionEffectType.getByName(text(args, "effect", ""));
		if (type == null) {
			return ToolResult.fail("Unknown potion effect.");
		}
		// Duration is given in seconds, clamped to 1..3600, and converted to ticks at 20 per
		// second; the default 30 seconds becomes 600 ticks. Amplifier is clamped to 0..255.
		int seconds = Math.max(1, Math.min(number(args, "seconds", 30), 3_600));
		int amplifier = Math.max(0, Math.min(number(args, "amplifier", 0), 255));
		PotionEffect potionEffect = new PotionEffect(type, seconds * 20, amplifier);
		// An entity UUID takes priority. If none is given, or it names no living entity, the
		// effect goes to the player argument instead, and requirePlayer throws when that is
		// missing too.
		Entity entity = optionalEntity(args);
		if (entity instanceof LivingEntity living) {
			living.addPotionEffect(potionEffect);
			return ToolResult.ok("Applied " + type.getName() + " to entity " + entity.getUniqueId() + ".");
		}
		Player player = requirePlayer(args);
		player.addPotionEffect(potionEffect);
		return ToolResult.ok("Applied " + type.getName() + " to " + player.getName() + ".");
	}

	private ToolResult gamemode(JsonObject args) {
		Player player = requirePlayer(args);
		// valueOf throws for an unknown mode name, which execute reports as a failure.
		GameMode mode = GameMode.valueOf(text(args, "mode", "SURVIVAL").toUpperCase(Locale.ROOT));
		player.setGameMode(mode);
		return ToolResult.ok("Set " + player.getName() + " to " + mode + ".");
	}

	private ToolResult heal(JsonObject args) {
		Player player = requirePlayer(args);
		// Also puts out fire so the healed player doesn't start losing health again straight away.
		player.setHealth(player.getMaxHealth());
		player.setFireTicks(0);
		return ToolResult.ok("Healed " + player.getName() + ".");
	}

	private ToolResult feed(JsonObject args) {
		Player player = requirePlayer(args);
		player.setFoodLevel(20);
		player.setSaturation(20f);
		return ToolResult.ok("Fed " + player.getName() + ".");
	}

	private ToolResult setHealth(JsonObject args) {
		Player player = requirePlayer(args);
		// Defaults to full health and is clamped to 0..max; a request for 25 with a max of 20 sets
		// 20.
		double health = Math.max(0, Math.min(decimal(args, "health", player.getMaxHealth()), player.getMaxHealth()));
		player.setHealth(health);
		return ToolResult.ok("Set " + player.getName() + " health to " + health + ".");
	}

	private ToolResult setFood(JsonObject args) {
		Player player = requirePlayer(args);
		int food = Math.max(0, Math.min(number(args, "food", 20), 20));
		// Saturation defaults to the food value and is capped at 20, so food 15 with no saturation
		// given sets saturation 15.0.
		float saturation = (float) Math.max(0, Math.min(decimal(args, "saturation", food), 20));
		player.setFoodLevel(food);
		player.setSaturation(saturation);
		return ToolResult.ok("Set " + player.getName() + " food to " + food + ".");
	}

	private ToolResult setXp(JsonObject args) {
		Player player = requirePlayer(args);
		// Level is only floored at 0, with no upper cap; progress toward the next level is clamped
		// to 0..1 and both default to the player's current values.
		int level = Math.max(0, number(args, "level", player.getLevel()));
		float progress = (float) Math.max(0, Math.min(decimal(args, "progress", player.getExp()), 1));
		player.setLevel(level);
		player.setExp(progress);
		return ToolResult.ok("Set " + player.getName() + " XP level to " + level + ".");
	}

	private ToolResult clearInventory(JsonObject args) {
		Player player = requirePlayer(args);
		player.getInventory().clear();
		return ToolResult.ok("Cleared " + player.getName() + "'s inventory.");
	}

	private ToolResult setInventorySlot(JsonObject args) {
		Player player = requirePlayer(args);
		Material material = requireMaterial(args, "material", true);
		// The slot index is clamped into the inventory's range, so an out-of-range slot writes to
		// the first or last slot rather than failing.
		int slot = Math.max(0, Math.min(number(args, "slot", 0), player.getInventory().getSize() - 1));
		// An amount of 0 empties the slot, but a valid item material is still required to get this
		// far.
		int amount = Math.max(0, Math.min(number(args, "amount", 1), material.getMaxStackSize()));
		player.getInventory().setItem(slot, amount == 0 ? null : new ItemStack(material, amount));
		return ToolResult.ok("Set " + player.getName() + " inventory slot " + slot + ".");
	}

	private ToolResult kickPlayer(JsonObject args) {
		Player player = requirePlayer(args);
		player.kickPlayer(text(args, "reason", "Kicked by GameMasterMC."));
		return ToolResult.ok("Kicked " + player.getName() + ".");
	}

	@SuppressWarnings("deprecation")
	private ToolResult banPlayer(JsonObject args) {
		// Bans by name, with an empty name when none is given. A matching player who is online is
		// kicked with the same reason, since the ban list entry alone does not disconnect them.
		String name = text(args, "player", "");
		String reason = text(args, "reason", "Banned by GameMasterMC.");
		Bukkit.getBanList(BanList.Type.NAME).addBan(name, reason, null, "GameMasterMC");
		Player online = Bukkit.getPlayerExact(name);
		if (online != null) {
			online.kickPlayer(reason);
		}
		return ToolResult.ok("Banned " + name + ".");
	}

	@SuppressWarnings("deprecation")
	private ToolResult pardonPlayer(JsonObject args) {
		String name = text(args, "player", "");
		Bukkit.getBanList(BanList.Type.NAME).pardon(name);
		return ToolResult.ok("Pardoned " + name + ".");
	}

	private ToolResult opPlayer(JsonObject args, boolean op) {
		// Resolved by name through getOfflinePlayer, so the target need not be online.
		OfflinePlayer player = Bukkit.getOfflinePlayer(text(args, "player", ""));
		player.setOp(op);
		return ToolResult.ok((op ? "Opped " : "Deopped ") + player.getName() + ".");
	}

	private ToolResult setBlock(JsonObject args) {
		Location location = location(args);
		Material material = requireMaterial(args, "material", false);
		// Physics defaults to on for a single block, unlike fillArea where it defaults to off.
		location.getBlock().setType(material, bool(args, "apply_physics", true));
		return ToolResult.ok("Set block at " + blockPos(location) + " to " + material + ".");
	}

	private ToolResult fillArea(JsonObject args) {
		World world = requireWorld(args);
		Material material = requireMaterial(args, "material", false);
		int x1 = number(args, "x1", 0);
		int y1 = number(args, "y1", 0);
		int z1 = number(args, "z1", 0);
		// Each missing second-corner coordinate defaults to the first corner's, so giving only x1,
		// y1, z1 fills one block.
		int x2 = number(args, "x2", x1);
		int y2 = number(args, "y2", y1);
		int z2 = number(args, "z2", z1);
		int minX = Math.min(x1, x2);
		int maxX = Math.max(x1, x2);
		// Only Y is clamped to the world's build height; X and Z are used as given.
		int minY = Math.max(world.getMinHeight(), Math.min(y1, y2));
		int maxY = Math.min(world.getMaxHeight() - 1, Math.max(y1, y2));
		int minZ = Math.min(z1, z2);
		int maxZ = Math.max(z1, z2);
		// After clamping, min exceeds max only when the whole requested Y range lies above or
		// below the world.
		if (minY > maxY) {
			return ToolResult.fail("Fill area is outside the world height " + world.getMinHeight() + " to " + (world.getMaxHeight() - 1) + ".");
		}
		// The first factor is cast to long, so the product is computed in long; (0,64,0) to
		// (31,95,31) gives 32*32*32 = 32768.
		long count = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
		if (count > MAX_FILL_BLOCKS) {
			return ToolResult.fail("Fill area too large: " + count + " blocks, max " + MAX_FILL_BLOCKS + ".");
		}
		boolean physics = bool(args, "apply_physics", false);
		// Blocks are changed only after the size check, so an oversized request changes nothing.
		for (int x = minX; x <= maxX; x++) {
			for (int y = minY; y <= maxY; y++) {
				for (int z = minZ; z <= maxZ; z++) {
					world.getBlockAt(x, y, z).setType(material, physics);
				}
			}
		}
		return ToolResult.ok("Filled " + count + " blocks with " + material + ".");
	}

	private ToolResult spawnEntity(JsonObject args) {
		Location location = location(args);
		// The "entity" key is read before "type", and ZOMBIE is the default when neither is given.
		EntityType type = EntityType.valueOf(text(args, "entity", text(args, "type", "ZOMBIE")).toUpperCase(Locale.ROOT));
		// Between 1 and 100 entities are spawned at the same location.
		int count = Math.max(1, Math.min(number(args, "count", 1), 100));
		List<UUID> ids = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			Entity entity = location.getWorld().spawnEntity(location, type);
			String name = text(args, "name", "");
			if (!name.isBlank()) {
				entity.setCustomName(GameMasterPlugin.color(name));
				entity.setCustomNameVisible(true);
			}
			ids.add(entity.getUniqueId());
		}
		// count is at least 1, so the list is never empty when its first UUID is read.
		return ToolResult.ok("Spawned " + count + " " + type + ". First UUID: " + ids.getFirst() + ".");
	}

	private ToolResult removeEntities(JsonObject args) {
		Location center = location(args);
		// Radius is clamped to 1..256 and used as the half-size on every axis, so the search
		// covers a box rather than a sphere.
		double radius = Math.max(1, Math.min(decimal(args, "radius", 16), 256));
		String typeName = text(args, "entity", text(args, "type", ""));
		EntityType type = typeName.isBlank() ? null : EntityType.valueOf(typeName.toUpperCase(Locale.ROOT));
		int max = Math.max(1, Math.min(number(args, "max", 50), 500));
		int removed = 0;
		for (Entity entity : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
			// Players are always skipped, even when no entity type filter is given.
			if (entity instanceof Player) {
				continue;
			}
			if (type != null && entity.getType() != type) {
				continue;
			}
			entity.remove();
			// The pre-increment counts this removal before comparing, so the loop stops after
			// exactly max removals; the default 50 allows 50.
			if (++removed >= max) {
				break;
			}
		}
		return ToolResult.ok("Removed " + removed + " entities near " + blockPos(center) + ".");
	}

	private ToolResult strikeLightning(JsonObject args) {
		Location location = location(args);
		// With effect_only, the strike is only visual.
		if (bool(args, "effect_only", false)) {
			location.getWorld().strikeLightningEffect(location);
		} else {
			location.getWorld().strikeLightning(location);
		}
		return ToolResult.ok("Struck lightning at " + blockPos(location) + ".");
	}

	private ToolResult createExplosion(JsonObject args) {
		Location location = location(args);
		// Power is clamped to 0..20, default 2. Both fire and block breaking default to false, so
		// a bare request damages no terrain.
		float power = (float) Math.max(0, Math.min(decimal(args, "power", 2), 20));
		location.getWorld().createExplosion(location, power, bool(args, "set_fire", false), bool(args, "break_blocks", false));
		return ToolResult.ok("Created explosion at " + blockPos(location) + " power " + power + ".");
	}

	private ToolResult generateTree(JsonObject args) {
		Location location = location(args);
		// TREE is the default type; generateTree returns false when the tree could not be placed,
		// which becomes a failed result.
		TreeType type = TreeType.valueOf(text(args, "tree", "TREE").toUpperCase(Locale.ROOT));
		boolean success = location.getWorld().generateTree(location, type);
		return success ? ToolResult.ok("Generated " + type + " at " + blockPos(location) + ".") : ToolResult.fail("Tree generation failed.");
	}

	private ToolResult killEntity(JsonObject args) {
		Entity entity = requireEntity(args);
		entity.remove();
		return ToolResult.ok("Removed entity " + entity.getUniqueId() + ".");
	}

	private ToolResult tameEntity(JsonObject args) {
		Entity entity = requireEntity(args);
		// The owner is looked up before the tameable check, so a missing player fails even for an
		// entity that could not be tamed anyway.
		Player owner = requirePlayer(args);
		if (entity instanceof Tameable tameable) {
			tameable.setTamed(true);
			tameable.setOwner(owner);
			return ToolResult.ok("Tamed entity " + entity.getUniqueId() + " for " + owner.getName() + ".");
		}
		return ToolResult.fail("Entity is not tameable.");
	}

	private ToolResult mountPlayer(JsonObject args) {
		Player player = requirePlayer(args);
		Entity mount = requireEntity(args);
		// The player becomes a passenger of the entity given by UUID.
		mount.addPassenger(player);
		return ToolResult.ok("Mounted " + player.getName() + " on " + mount.getType() + ".");
	}

	private ToolResult setEntityTarget(JsonObject args) {
		Entity entity = requireEntity(args);
		if (entity instanceof Mob mob) {
			// The player is looked up only once the entity is known to be a Mob.
			Player target = requirePlayer(args);
			mob.setTarget(target);
			return ToolResult.ok("Set mob target to " + target.getName() + ".");
		}
		return ToolResult.fail("Entity is not a mob.");
	}

	private ToolResult giveMobEquipment(JsonObject args) {
		Entity entity = requireEntity(args);
		if (entity instanceof LivingEntity living) {
			EntityEquipment equipment = living.getEquipment();
			if (equipment == null) {
				return ToolResult.fail("Entity has no equipment slots.");
			}
			// Only an item material is accepted. The amount is floored at 1 with no upper cap.
			ItemStack item = new ItemStack(requireMaterial(args, "material", true), Math.max(1, number(args, "amount", 1)));
			switch (text(args, "slot", "hand").toLowerCase(Locale.ROOT)) {
				case "hand", "mainhand" -> equipment.setItemInMainHand(item);
				case "offhand" -> equipment.setItemInOffHand(item);
				case "helmet", "head" -> equipment.setHelmet(item);
				case "chestplate", "chest" -> equipment.setChestplate(item);
				case "leggings", "legs" -> equipment.setLeggings(item);
				case "boots", "feet" -> equipment.setBoots(item);
				// An unknown slot name fails after the item was built but before anything is
				// equipped.
				default -> {
					return ToolResult.fail("Unknown equipment slot.");
				}
			}
			return ToolResult.ok("Equipped entity " + entity.getUniqueId() + ".");
		}
		return ToolResult.fail("Entity is not living.");
	}

	private ToolResult renameEntity(JsonObject args) {
		Entity entity = requireEntity(args);
		String name = text(args, "name", "");
		// A blank name clears the custom name and hides the name tag; otherwise colour codes are
		// translated and the tag is shown.
		entity.setCustomName(name.isBlank() ? null : GameMasterPlugin.color(name));
		entity.setCustomNameVisible(!name.isBlank());
		return ToolResult.ok("Renamed entity " + entity.getUniqueId() + ".");
	}

	private ToolResult debugSummary() {
		Runtime runtime = Runtime.getRuntime();
		long used = runtime.totalMemory() - runtime.freeMemory();
		String tps;
		try {
			// getTPS may be absent from the server's API, which shows up at run time as
			// NoSuchMethodError and is reported as unavailable. Each value is formatted to two
			// decimals with Locale.ROOT.
			tps = Arrays.stream(Bukkit.getServer().getTPS()).mapToObj(value -> String.format(Locale.ROOT, "%.2f", value)).collect(Collectors.joining(", "));
		} catch (NoSuchMethodError ignored) {
			tps = "unavailable";
		}
		// Memory is reported in whole mebibytes through integer division, and uptime in whole
		// minutes.
		return ToolResult.ok(
				"TPS=" + tps
						+ " players=" + Bukkit.getOnlinePlayers().size() + "/" + Bukkit.getMaxPlayers()
						+ " worlds=" + Bukkit.getWorlds().size()
						+ " memoryMB=" + used / 1024 / 1024 + "/" + runtime.maxMemory() / 1024 / 1024
						+ " uptime=" + ManagementFactory.getRuntimeMXBean().getUptime() / 60000 + "m"
		);
	}

	private ToolResult recentLogs(JsonObject args) {
		// Between 1 and 100 lines are returned, default 20.
		int lines = Math.max(1, Math.min(number(args, "lines", 20), 100));
		// The path is relative to the process working directory.
		File log = new File("logs/latest.log");
		if (!log.isFile()) {
			return ToolResult.fail("Could not find logs/latest.log.");
		}
		try {
			List<String> allLines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
			// Takes the last requested lines, or the whole file if it is shorter; 500 lines with a
			// request of 20 gives subList(480, 500).
			int from = Math.max(0, allLines.size() - lines);
			String joined = String.join(" | ", allLines.subList(from, allLines.size()));
			// Lines are joined on one line with " | " and cut to 900 characters.
			return ToolResult.ok(truncate(joined, 900));
		} catch (IOException error) {
			return ToolResult.fail("Could not read latest.log: " + error.getMessage());
		}
	}

	private ToolResult listPlugins() {
		// Plugins are sorted by lowercased name, listed with their declared version, and marked
		// when disabled.
		String plugins = Arrays.stream(Bukkit.getPluginManager().getPlugins())
				.sorted(Comparator.comparing(plugin -> plugin.getName().toLowerCase(Locale.ROOT)))
				.map(plugin -> plugin.getName() + " " + plugin.getDescription().getVersion() + (plugin.isEnabled() ? "" : " disabled"))
				.collect(Collectors.joining(", "));
		return ToolResult.ok(truncate(plugins, 900));
	}

	private ToolResult listWorldEntities(JsonObject args) {
		World world = requireWorld(args);
		// Entities are counted by type and sorted by count descending. Only the top limit types
		// are kept, limit being clamped to 1..50 with a default of 20.
		String counts = world.getEntities().stream()
				.collect(Collectors.groupingBy(Entity::getType, Collectors.counting()))
				.entrySet()
				.stream()
				.sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
				.limit(Math.max(1, Math.min(number(args, "limit", 20), 50)))
				.map(entry -> entry.getKey() + "=" + entry.getValue())
				.collect(Collectors.joining(", "));
		return ToolResult.ok(world.getName() + " entities: " + counts);
	}

	private ToolResult runConsole(Player requester, JsonObject args) {
		// Console commands are refused unless the config switch is present and true; a missing key
		// counts as false.
		if (!plugin.getConfig().getBoolean("access.allow-console-commands", false)) {
			return ToolResult.fail("Console commands are disabled in config.");
		}
		String command = text(args, "command", "");
		if (command.isBlank()) {
			return ToolResult.fail("No command supplied.");
		}
		// The command runs as the console sender, not as the requester; the requester only appears
		// in the result text.
		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
		return ToolResult.ok("Ran console command requested by " + requester.getName() + ": /" + command);
	}

	/**
	 * An exact name match is tried first; Bukkit.getPlayer falls back to a partial name match, so
	 * a prefix can still find a player.
	 */
	private Player requirePlayer(JsonObject args) {
		String name = text(args, "player", "");
		Player player = Bukkit.getPlayerExact(name);
		if (player == null) {
			player = Bukkit.getPlayer(name);
		}
		if (player == null) {
			throw new IllegalArgumentException("Unknown player: " + name);
		}
		return player;
	}

	private Entity optionalEntity(JsonObject args) {
		// "uuid" is read before "entity_uuid". A malformed string makes UUID.fromString throw,
		// which execute reports as a failure.
		String uuid = text(args, "uuid", text(args, "entity_uuid", ""));
		if (uuid.isBlank()) {
			return null;
		}
		return findEntity(UUID.fromString(uuid));
	}

	private Entity requireEntity(JsonObject args) {
		Entity entity = optionalEntity(args);
		if (entity == null) {
			throw new IllegalArgumentException("Unknown entity UUID.");
		}
		return entity;
	}

	/**
	 * Scans every entity in every loaded world and returns the first with a matching UUID, or null
	 * when none matches.
	 */
	private Entity findEntity(UUID uuid) {
		for (World world : Bukkit.getWorlds()) {
			for (Entity entity : world.getEntities()) {
				if (entity.getUniqueId().equals(uuid)) {
					return entity;
				}
			}
		}
		return null;
	}

	private World requireWorld(JsonObject args) {
		// A world name is required; with no "world" key the lookup uses an empty name and throws
		// here.
		World world = Bukkit.getWorld(text(args, "world", ""));
		if (world == null) {
			throw new IllegalArgumentException("Unknown world.");
		}
		return world;
	}

	/**
	 * World is required. X and Z default to 0, and Y defaults to one above the highest block at
	 * the truncated X and Z.
	 */
	private Location location(JsonObject args) {
		World world = requireWorld(args);
		double x = decimal(args, "x", 0);
		// Z is read here before its own assignment so the default Y can use it; the int casts
		// truncate toward zero, so x = -0.5 samples column 0.
		double y = decimal(args, "y", world.getHighestBlockYAt((int) x, (int) decimal(args, "z", 0)) + 1);
		double z = decimal(args, "z", 0);
		return new Location(world, x, y, z);
	}

	private Material requireMaterial(JsonObject args, String key, boolean itemOnly) {
		// matchMaterial is lenient about case. With itemOnly, materials that exist only as blocks
		// are rejected too.
		Material material = Material.matchMaterial(text(args, key, ""));
		if (material == null || (itemOnly && !material.isItem())) {
			throw new IllegalArgumentException("Invalid material: " + text(args, key, ""));
		}
		return material;
	}

	private String blockPos(Location location) {
		return location.getWorld().getName() + " " + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ();
	}

	/**
	 * A truncated result is exactly maxLength long: with 900, the first 897 characters plus "...".
	 */
	private String truncate(String value, int maxLength) {
		if (value.length() <= maxLength) {
			return value;
		}
		return value.substring(0, maxLength - 3) + "...";
	}

	/**
	 * All five readers share this shape. A present, non-null value of the wrong JSON type throws
	 * from the getAs call, and execute turns that into a failed result.
	 */
	private String text(JsonObject args, String key, String fallback) {
		return args.has(key) && !args.get(key).isJsonNull() ? args.get(key).getAsString() : fallback;
	}

	private int number(JsonObject args, String key, int fallback) {
		return args.has(key) && !args.get(key).isJsonNull() ? args.get(key).getAsInt() : fallback;
	}

	private long longNumber(JsonObject args, String key, long fallback) {
		return args.has(key) && !args.get(key).isJsonNull() ? args.get(key).getAsLong() : fallback;
	}

	private double decimal(JsonObject args, String key, double fallback) {
		return args.has(key) && !args.get(key).isJsonNull() ? args.get(key).getAsDouble() : fallback;
	}

	private boolean bool(JsonObject args, String key, boolean fallback) {
		return args.has(key) && !args.get(key).isJsonNull() ? args.get(key).getAsBoolean() : fallback;
	}
}
