/*
 * Sends actions as a player's "@gm" message carrying the model's JSON answer, then checks each
 * action's result line, in order, against the state that follows. That state is read from the
 * snapshot sent to the LLM server, from direct Bukkit lookups, or from the transcript. Each test
 * starts on a fresh server with op Alex and Steve online at spawn. Config changes go through
 * config, which rewrites config.yml text and reloads before the next step. spawn and firstUuid
 * pull UUIDs out of spawn results so that later actions can target those entities.
 */
package dev.tallano.gamemastermc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Tameable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Jobs 9 and 11: the server snapshot and each group of actions, typed as the model's JSON answer. */
class ActionsIT extends StandInServerTest {
    /**
     * Steve's UUID as the snapshot prints it; Alex's appears inline in the expected requester
     * lines.
     */
    private static final String STEVE_UUID = "5627dd98-e6be-3c21-b8a8-e92344183641";

    /**
     * The server has a single world, named "world", and every action here targets it.
     */
    private World world() {
        return Bukkit.getWorld("world");
    }

    /** Spawns one entity of the type near the players and returns its UUID. */
    private String spawn(String type) {
        // Alex sends spawn_entity with x and z but no y, and the first result line carries the
        // UUID that firstUuid cuts out.
        return firstUuid(act("Alex", "{\"type\":\"spawn_entity\",\"args\":{\"world\":\"world\",\"x\":3,\"z\":3,\"entity\":\"" + type + "\"}}").getFirst());
    }

    /** The UUID in a spawn result: "Spawned 2 ZOMBIE. First UUID: <uuid>." */
    private static String firstUuid(String result) {
        // 12 is the length of "First UUID: ", and the last character dropped is the closing
        // period, so "...First UUID: abc." gives "abc".
        return result.substring(result.indexOf("First UUID: ") + 12, result.length() - 1);
    }

    private Entity entity(String uuid) {
        // Scans the world's live entity list, so it gives null once an entity is killed or
        // removed; a malformed UUID string throws instead.
        return world().getEntities().stream().filter(entity -> entity.getUniqueId().equals(UUID.fromString(uuid))).findFirst().orElse(null);
    }

    @Test
    void theSnapshotDescribesTheServerFromItsState() throws Exception {
        String snapshot = snapshot();
        assertTrue(snapshot.contains("Server:\n- name: StandIn\n"));
        assertTrue(snapshot.contains("- tps: 20.00, 20.00, 20.00\n\nRequester:\n- Alex uuid=36532b5e-c442-3dbb-a24c-c7e55d0f979a op=true gamemode=SURVIVAL world=world xyz=0.0,64.0,0.0 health=20.0/20.0 food=20 xpLevel=0 inventory=[] "));
        assertTrue(snapshot.contains("\nOnline players:\n- Alex uuid="));
        assertTrue(snapshot.contains("\n- Steve uuid=" + STEVE_UUID + " op=false "));
        // entities=2 counts the two players, which are the only entities at start.
        assertTrue(snapshot.contains("\nWorlds:\n- world env=NORMAL difficulty=NORMAL time=0 fullTime=0 storm=false thunder=false spawn=0,64,0 loadedChunks=1 entities=2\n"));
        // Only Steve is listed near Alex, so the requester is left out of its own nearby list; an
        // unnamed entity ends with an empty name=.
        assertTrue(snapshot.contains("\nNearby entities around requester:\n- PLAYER uuid=" + STEVE_UUID + " world=world xyz=0.0,64.0,0.0 name=\n"));
        // The snapshot closes with the names of the actions on offer, and run_console joins them
        // only once console commands are allowed.
        assertTrue(snapshot.endsWith("list_plugins, list_world_entities\n"));
        // Each config call replaces literal text of the default file, so the from text must match
        // exactly or nothing changes before the reload.
        config("max-players-listed: 100", "max-players-listed: 1");
        config("allow-console-commands: false", "allow-console-commands: true");
        snapshot = snapshot();
        assertFalse(snapshot.contains("- Steve"));
        assertTrue(snapshot.endsWith("list_world_entities, run_console\n"));
    }

    @Test
    void messagingActions() {
        // Results come back one per action, in the order sent; the & colour code reaches
        // recipients stripped, because deliver prints text without section codes.
        assertEquals(List.of("Broadcasted message.", "Sent message to Steve."), act("Alex",
            "{\"type\":\"broadcast\",\"args\":{\"message\":\"&eHello all\"}}",
            "{\"type\":\"say\",\"args\":{\"player\":\"Steve\",\"message\":\"psst\"}}"));
        assertTrue(server.getTranscript().containsAll(List.of("[Steve] Hello all", "[console] Hello all", "[Steve] psst")));
    }

    @Test
    void inventoryActionsClampAmountsAndSlots() {
        // 70 diamonds split into stacks of 64 and 6; slot 99 does not fail the action, and the
        // sword amount of 5 is cut to its stack size of 1.
        act("Alex",
            "{\"type\":\"give_item\",\"args\":{\"player\":\"Alex\",\"material\":\"diamond\",\"amount\":70}}",
            "{\"type\":\"set_inventory_slot\",\"args\":{\"player\":\"Alex\",\"slot\":99,\"material\":\"DIAMOND_SWORD\",\"amount\":5}}");
        assertTrue(snapshot().contains("inventory=[64xDIAMOND, 6xDIAMOND, 1xDIAMOND_SWORD]"));
        // 99999 is capped at 2304, which is 36 stacks of 64.
        assertEquals("Gave 2304 DIAMOND to Alex.", act("Alex", "{\"type\":\"give_item\",\"args\":{\"player\":\"Alex\",\"material\":\"DIAMOND\",\"amount\":99999}}").getFirst());
        // Water has a stack size of 0 and so is no item, and give_item reports it in the "<type>
        // failed: <message>" form.
        assertEquals("give_item failed: Invalid material: water", act("Alex", "{\"type\":\"give_item\",\"args\":{\"player\":\"Alex\",\"material\":\"water\"}}").getFirst());
        act("Alex", "{\"type\":\"clear_inventory\",\"args\":{\"player\":\"Alex\"}}");
        assertTrue(snapshot().contains("inventory=[]"));
    }

    @Test
    void playerStateActions() {
        // Player names match loosely: "alex" ignores case, and "St" resolves to Steve as the only
        // name with that prefix.
        List<String> results = act("Alex",
            "{\"type\":\"teleport_player\",\"args\":{\"player\":\"Alex\",\"x\":10,\"y\":70,\"z\":-5}}",
            "{\"type\":\"gamemode\",\"args\":{\"player\":\"alex\",\"mode\":\"creative\"}}",
            "{\"type\":\"set_health\",\"args\":{\"player\":\"Alex\",\"health\":50}}",
            "{\"type\":\"set_food\",\"args\":{\"player\":\"Alex\",\"food\":3}}",
            "{\"type\":\"set_xp\",\"args\":{\"player\":\"Alex\",\"level\":7}}",
            "{\"type\":\"effect\",\"args\":{\"player\":\"St\",\"effect\":\"speed\",\"seconds\":9999}}",
            "{\"type\":\"effect\",\"args\":{\"player\":\"Steve\",\"effect\":\"FLYING\"}}");
        // Health 50 is clamped to the maximum of 20.
        assertEquals("Set Alex health to 20.0.", results.get(2));
        assertEquals("Applied SPEED to Steve.", results.get(5));
        assertEquals("Unknown potion effect.", results.get(6));
        // 9999 seconds is capped: 72,000 ticks at 20 ticks a second is 3600 seconds, at amplifier
        // 0; FLYING was refused, so SPEED is Steve's only effect.
        assertEquals(new PotionEffect(PotionEffectType.SPEED, 72_000, 0), ((LivingEntity) Bukkit.getPlayer("Steve")).getActivePotionEffects().iterator().next());
        assertTrue(snapshot().contains("- Alex uuid=36532b5e-c442-3dbb-a24c-c7e55d0f979a op=true gamemode=CREATIVE world=world xyz=10.0,70.0,-5.0 health=20.0/20.0 food=3 xpLevel=7"));
        act("Alex", "{\"type\":\"set_health\",\"args\":{\"player\":\"Alex\",\"health\":4}}", "{\"type\":\"heal\",\"args\":{\"player\":\"Steve\"}}");
        // Setting Alex's health leaves his food at 3, and healing Steve does not touch Alex.
        assertTrue(snapshot().contains("health=4.0/20.0 food=3"));
        act("Alex", "{\"type\":\"heal\",\"args\":{\"player\":\"Alex\"}}", "{\"type\":\"feed\",\"args\":{\"player\":\"Alex\"}}");
        assertTrue(snapshot().contains("health=20.0/20.0 food=20"));
    }

    @Test
    void moderationActions() {
        act("Alex", "{\"type\":\"op_player\",\"args\":{\"player\":\"Steve\"}}");
        assertTrue(snapshot().contains("- Steve uuid=" + STEVE_UUID + " op=true"));
        assertEquals(List.of("Deopped Steve.", "Kicked Steve.", "Banned Steve."), act("Alex",
            "{\"type\":\"deop_player\",\"args\":{\"player\":\"Steve\"}}",
            "{\"type\":\"kick_player\",\"args\":{\"player\":\"Steve\",\"reason\":\"Bye\"}}",
            "{\"type\":\"ban_player\",\"args\":{\"player\":\"Steve\"}}"));
        assertTrue(server.getTranscript().contains("[Steve] Kicked: Bye"));
        assertFalse(Bukkit.getOfflinePlayer("Steve").isOp());
        // A kicked player leaves the online list, so the snapshot no longer names Steve.
        assertFalse(snapshot().contains("Steve"));
        assertTrue(Bukkit.getBanList(org.bukkit.BanList.Type.NAME).isBanned("Steve"));
        // Steve is offline now, so a second kick fails.
        assertEquals("kick_player failed: Unknown player: Steve", act("Alex", "{\"type\":\"kick_player\",\"args\":{\"player\":\"Steve\"}}").getFirst());
        // Ban names are compared in lower case, so "steve" lifts the ban on Steve.
        act("Alex", "{\"type\":\"pardon_player\",\"args\":{\"player\":\"steve\"}}");
        assertFalse(Bukkit.getBanList(org.bukkit.BanList.Type.NAME).isBanned("Steve"));
    }

    @Test
    void worldActionsWithTheirLimits() {
        // Each action in the one reply gets its own result, even after an earlier one failed.
        List<String> results = act("Alex",
            "{\"type\":\"set_time\",\"args\":{\"world\":\"world\",\"time\":99999}}",
            "{\"type\":\"set_time\",\"args\":{\"world\":\"world\",\"time\":13000}}",
            "{\"type\":\"set_weather\",\"args\":{\"world\":\"world\",\"storm\":true,\"thunder\":true}}",
            "{\"type\":\"set_block\",\"args\":{\"world\":\"world\",\"x\":1,\"y\":64,\"z\":1,\"material\":\"water\"}}",
            "{\"type\":\"fill_area\",\"args\":{\"world\":\"world\",\"x1\":20,\"y1\":60,\"z1\":20,\"x2\":24,\"y2\":64,\"z2\":24,\"material\":\"GLASS\"}}",
            "{\"type\":\"fill_area\",\"args\":{\"world\":\"world\",\"x1\":0,\"y1\":-500,\"z1\":0,\"x2\":9,\"y2\":500,\"z2\":9,\"material\":\"GLASS\"}}",
            "{\"type\":\"strike_lightning\",\"args\":{\"world\":\"world\",\"x\":5,\"z\":5}}",
            "{\"type\":\"generate_tree\",\"args\":{\"world\":\"world\",\"x\":8,\"z\":8}}",
            "{\"type\":\"generate_tree\",\"args\":{\"world\":\"world\",\"x\":8,\"y\":70,\"z\":8}}",
            "{\"type\":\"create_explosion\",\"args\":{\"world\":\"world\",\"x\":20,\"y\":64,\"z\":20,\"power\":1.5,\"break_blocks\":true}}",
            "{\"type\":\"set_time\",\"args\":{\"world\":\"nether\"}}");
        // Time 99999 is clamped to 24000. The 5x5x5 fill sets 125 blocks. The second fill's y span
        // of -500 to 500 is cut to 384 levels, giving 10 x 384 x 10 = 38400 blocks, which is over
        // 32768. Lightning and the first tree take y 64 when none is given. The second tree at y
        // 70 fails, and the unknown world fails last.
        assertEquals(List.of("Set time in world to 24000.", "Set time in world to 13000.", "Set weather in world.", "Set block at world 1,64,1 to WATER.",
            "Filled 125 blocks with GLASS.", "Fill area too large: 38400 blocks, max 32768.", "Struck lightning at world 5,64,5.", "Generated TREE at world 8,64,8.",
            "Tree generation failed.", "Created explosion at world 20,64,20 power 1.5.", "set_time failed: Unknown world."),
            results);
        // The later set_time of 13000 is the one the snapshot shows.
        assertTrue(snapshot().contains("- world env=NORMAL difficulty=NORMAL time=13000 fullTime=13000 storm=true thunder=true"));
        assertEquals(Material.WATER, world().getBlockAt(1, 64, 1).getType());
        assertEquals(Material.GLASS, world().getBlockAt(24, 60, 24).getType());
        // The explosion at 20,64,20 broke the glass beside it, while the far corner of the fill at
        // 24,60,24 is still glass.
        assertEquals(Material.AIR, world().getBlockAt(21, 64, 20).getType());
        assertEquals(Material.OAK_LOG, world().getBlockAt(8, 68, 8).getType());
        // The first tree tops out at y 69, so the second tree was asked for just above it.
        assertEquals(70, world().getHighestBlockYAt(8, 8) + 1);
    }

    @Test
    void entityActions() {
        // count 2 spawns two zombies at 3,64,3, and only the first UUID is kept; the &c in the
        // name becomes a section sign, which the snapshot keeps.
        String zombie = firstUuid(act("Alex", "{\"type\":\"spawn_mob\",\"args\":{\"world\":\"world\",\"x\":3,\"y\":64,\"z\":3,\"entity\":\"zombie\",\"count\":2,\"name\":\"&cBob\"}}").getFirst());
        String horse = spawn("HORSE");
        assertTrue(snapshot().contains("- ZOMBIE uuid=" + zombie + " world=world xyz=3.0,64.0,3.0 name=\u00a7cBob\n"));
        // Killing the first zombie leaves the second, so remove_entities within radius 2 removes
        // exactly one, and the ZOMBIE filter spares the horse spawned at 3,3.
        assertEquals(List.of("Renamed entity " + zombie + ".", "Applied GLOWING to entity " + zombie + ".",
            "Mounted Alex on HORSE.", "Removed entity " + zombie + ".",
            "Removed 1 entities near world 3,64,3."), act("Alex",
            "{\"type\":\"rename_entity\",\"args\":{\"uuid\":\"" + zombie + "\",\"name\":\"Rex\"}}",
            "{\"type\":\"apply_entity_effect\",\"args\":{\"uuid\":\"" + zombie + "\",\"effect\":\"GLOWING\"}}",
            "{\"type\":\"mount_player\",\"args\":{\"uuid\":\"" + horse + "\",\"player\":\"Alex\"}}",
            "{\"type\":\"kill_entity\",\"args\":{\"uuid\":\"" + zombie + "\"}}",
            "{\"type\":\"remove_entities\",\"args\":{\"world\":\"world\",\"x\":3,\"y\":64,\"z\":3,\"radius\":2,\"entity\":\"ZOMBIE\"}}"));
        assertEquals(List.of(Bukkit.getPlayer("Alex")), entity(horse).getPassengers());
        assertNull(entity(zombie));
        // An entity that is gone makes its UUID unknown, so kill_entity fails.
        assertEquals("kill_entity failed: Unknown entity UUID.", act("Alex", "{\"type\":\"kill_entity\",\"args\":{\"uuid\":\"" + zombie + "\"}}").getFirst());
        assertTrue(snapshot().contains("- HORSE uuid=" + horse));
    }

    @Test
    void entityActionsNeedTheRightKindOfEntity() {
        // Four kinds: a tameable wolf, a zombie that is a mob, an armor stand that is living but
        // no mob, and a minecart that is not living.
        String wolf = spawn("WOLF");
        String zombie = spawn("ZOMBIE");
        String stand = spawn("ARMOR_STAND");
        String cart = spawn("MINECART");
        assertEquals(List.of("Tamed entity " + wolf + " for Alex.", "Entity is not tameable.", "Set mob target to Steve.", "Entity is not a mob.",
            "Equipped entity " + zombie + ".", "Unknown equipment slot.", "Entity is not living."), act("Alex",
            "{\"type\":\"tame_entity\",\"args\":{\"uuid\":\"" + wolf + "\",\"player\":\"Alex\"}}",
            "{\"type\":\"tame_entity\",\"args\":{\"uuid\":\"" + zombie + "\",\"player\":\"Alex\"}}",
            "{\"type\":\"set_entity_target\",\"args\":{\"uuid\":\"" + zombie + "\",\"player\":\"Steve\"}}",
            "{\"type\":\"set_entity_target\",\"args\":{\"uuid\":\"" + stand + "\",\"player\":\"Steve\"}}",
            "{\"type\":\"give_mob_equipment\",\"args\":{\"uuid\":\"" + zombie + "\",\"slot\":\"helmet\",\"material\":\"IRON_SWORD\"}}",
            "{\"type\":\"give_mob_equipment\",\"args\":{\"uuid\":\"" + stand + "\",\"slot\":\"tail\",\"material\":\"IRON_SWORD\"}}",
            "{\"type\":\"give_mob_equipment\",\"args\":{\"uuid\":\"" + cart + "\",\"material\":\"IRON_SWORD\"}}")
            );
        assertTrue(((Tameable) entity(wolf)).isTamed());
        assertEquals(Bukkit.getPlayer("Alex"), ((Tameable) entity(wolf)).getOwner());
        assertEquals(Bukkit.getPlayer("Steve"), ((Mob) entity(zombie)).getTarget());
        // The "helmet" slot name maps to the head slot.
        assertEquals(Material.IRON_SWORD, ((LivingEntity) entity(zombie)).getEquipment().getItem("head").getType());
    }

    @Test
    void diagnosticAndUnknownActions() {
        spawn("COW");
        List<String> results = act("Alex",
            "{\"type\":\"server_performance\"}",
            "{\"type\":\"get_recent_logs\",\"args\":{\"lines\":2}}",
            "{\"type\":\"list_plugins\"}",
            "{\"type\":\"list_world_entities\",\"args\":{\"world\":\"world\"}}",
            "{\"type\":\"fly\"}");
        // server_performance needs no args, and players=2/20 is the two online players against the
        // maximum of 20.
        assertTrue(results.get(0).startsWith("TPS=20.00, 20.00, 20.00 players=2/20 worlds=1 memoryMB="));
        // get_recent_logs with 2 joins the last two log lines with " | ": the log record of the
        // action just run and its delivery to Alex.
        assertTrue(results.get(1).matches("\\[.*INFO]: \\[GameMasterMC] Alex triggered LLM action server_performance: TPS=.* \\| \\[Alex] \\[GameMaster action] TPS=.*"));
        // An action type with no handler gives "Unknown action", not the "failed:" form.
        assertEquals(List.of("GameMasterMC 1.0.0", "world entities: PLAYER=2, COW=1",
            "Unknown action: fly"), results.subList(2, 5));
    }

    @Test
    void runConsoleOnlyWhenAllowed() throws Exception {
        String status = "{\"type\":\"run_console\",\"args\":{\"command\":\"gm status\"}}";
        assertEquals("Console commands are disabled in config.", act("Alex", status).getFirst());
        config("allow-console-commands: false", "allow-console-commands: true");
        // The command runs as the console, and empty args give no command.
        assertEquals(List.of("Ran console command requested by Alex: /gm status", "No command supplied."),
            act("Alex", status, "{\"type\":\"run_console\",\"args\":{}}"));
        // The gm status output went to the console and shows the reloaded setting.
        assertTrue(server.getTranscript().contains("[console] GameMasterMC console commands: true"));
    }
}
