package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for Bukkit's Server, and the state of the stand-in server program: one world named
 * "world", the players named at start, ops, bans, plug-ins and their commands. Everything a player
 * or the console receives, and every log record, is printed with its recipient and written to
 * logs/latest.log in the working directory.
 */
public class Server {
    private static final Pattern PLAYER_LINE = Pattern.compile("<(\\w+)> (.*)");

    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final List<World> worlds = List.of(new World("world"));
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final BanList banList = new BanList();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<String> transcript = new CopyOnWriteArrayList<>();
    private final PrintWriter log;
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            deliver("console", message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    private Server() throws IOException {
        Files.createDirectories(Path.of("logs"));
        log = new PrintWriter(Files.newBufferedWriter(Path.of("logs", "latest.log"), StandardCharsets.UTF_8), true);
    }

    /**
     * Starts a server in the working directory: the named players are online at the world's
     * spawn ("op:Name" makes Name an op), then each jar in plugins/ is loaded and enabled.
     */
    public static Server start(String... names) throws IOException, ReflectiveOperationException {
        Server server = new Server();
        Bukkit.setServer(server);
        for (String name : names) {
            Player player = new Player(name.replaceFirst("^op:", ""), server.worlds.getFirst().getSpawnLocation());
            server.players.add(player);
            server.worlds.getFirst().getEntities().add(player);
            player.setOp(name.startsWith("op:"));
        }
        File[] jars = new File("plugins").listFiles((dir, file) -> file.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            Plugin plugin = server.pluginManager.loadPlugin(jar);
            server.log(Level.INFO, "Loading " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        }
        Arrays.stream(server.pluginManager.getPlugins()).forEach(server.pluginManager::enablePlugin);
        return server;
    }

    /**
     * One typed line: "<Name> text" is that player's chat, "<Name> /command" a command that player
     * types; any other line is a console command.
     */
    public void type(String line) {
        Matcher matcher = PLAYER_LINE.matcher(line);
        if (!matcher.matches()) {
            scheduler.runTask(null, () -> dispatchCommand(console, line.replaceFirst("^/", "")));
            return;
        }
        Player player = getPlayerExact(matcher.group(1));
        if (player == null) {
            log(Level.WARNING, "No player online named " + matcher.group(1));
        } else if (matcher.group(2).startsWith("/")) {
            scheduler.runTask(null, () -> dispatchCommand(player, matcher.group(2).substring(1)));
        } else {
            chat(player, matcher.group(2));
        }
    }

    /** Fires the chat event on the calling thread, off the main thread as chat is; uncancelled chat reaches everyone. */
    public void chat(Player player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            broadcastMessage("<" + player.getName() + "> " + message);
        }
    }

    public void stop() throws InterruptedException {
        scheduler.runTask(null, () -> {
            log(Level.INFO, "Stopping server");
            pluginManager.disablePlugins();
        });
        scheduler.shutdown();
        log.close();
    }

    /** Prints a message that a player or the console receives, without its colour codes. */
    public void deliver(String recipient, String message) {
        print("[" + recipient + "] " + message.replaceAll("\u00a7.", ""));
    }

    public void log(Level level, String message) {
        print("[" + LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + level + "]: " + message);
    }

    private synchronized void print(String line) {
        System.out.println(line);
        log.println(line);
        transcript.add(line);
    }

    /** Every line printed so far. */
    public List<String> getTranscript() {
        return transcript;
    }

    /** The stand-in does not tick, so it reports the nominal rate for the last 1, 5 and 15 minutes. */
    public double[] getTPS() {
        return new double[] {20, 20, 20};
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public String getName() {
        return "StandIn";
    }

    public String getVersion() {
        return "stand-in (MC: 1.21)";
    }

    public String getBukkitVersion() {
        return "1.21-R0.1-SNAPSHOT";
    }

    public boolean getOnlineMode() {
        return false;
    }

    public int getMaxPlayers() {
        return 20;
    }

    public boolean getAllowFlight() {
        return false;
    }

    public GameMode getDefaultGameMode() {
        return GameMode.SURVIVAL;
    }

    public String getMotd() {
        return "A Minecraft Server";
    }

    /** The live list: a kicked player leaves it. */
    public Collection<Player> getOnlinePlayers() {
        return players;
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public World getWorld(String name) {
        return worlds.stream().filter(world -> world.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public void broadcastMessage(String message) {
        players.forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
    }

    public Player getPlayerExact(String name) {
        return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The exact name first, else the first player whose name starts with it. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        return exact != null ? exact : players.stream()
            .filter(player -> player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)))
            .findFirst().orElse(null);
    }

    public BanList getBanList(BanList.Type type) {
        return banList;
    }

    /** The lower-case names of the ops. */
    public Set<String> getOps() {
        return ops;
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        return online != null ? online : () -> name;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        PluginCommand command = pluginManager.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }
}
