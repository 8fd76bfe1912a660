/*
 * Routes player chat and the /gm command to a language-model backend, then carries out the actions
 * the model returns. Chat that starts with a configured prefix, or /gm with free text, first
 * passes a permission and allow-list check. handlePlayerRequest then takes a world snapshot on the
 * main thread, sends it with the message through LlmClient, and returns to the main thread to show
 * the reply and run each action through ToolExecutor. reloadServices rebuilds the three service
 * objects together, so /gm reload swaps in new instances that read the reloaded config.
 */
package dev.tallano.gamemastermc;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as its own event listener and command executor; onEnable registers it for both.
 */
public final class GameMasterPlugin extends JavaPlugin implements Listener, CommandExecutor {
    /**
     * Replaced as a group by reloadServices. Each use reads the field at that moment, so any call
     * made after a reload sees the new instance.
     */
    private LlmClient llmClient;
    private ServerContext serverContext;
    private ToolExecutor toolExecutor;

    @Override
    public void onEnable() {
        // Writes the bundled config only when no config file exists yet, so an admin's edits are
        // kept.
        saveDefaultConfig();
        // Builds the services before the listener is registered, so onPlayerChat never finds the
        // fields null.
        reloadServices();
        Bukkit.getPluginManager().registerEvents(this, this);
        // getCommand returns null when plugin.yml does not declare "gm"; prefixed chat still works
        // in that case.
        if (getCommand("gm") != null) {
            getCommand("gm").setExecutor(this);
        }
        getLogger().info("GameMasterMC enabled.");
    }

    private void reloadServices() {
        // The config must be reloaded before the constructors run, because LlmClient fixes its
        // connect timeout when it is built.
        reloadConfig();
        this.llmClient = new LlmClient(this);
        this.serverContext = new ServerContext(this);
        this.toolExecutor = new ToolExecutor(this);
    }

    /**
     * There is no ignoreCancelled, so this handler also receives messages that earlier listeners
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // The default prefix ends in a space and the match is case-sensitive: "@gm give me wood"
        // becomes the request "give me wood", while "@gmhello" is ignored.
        String prefix = getConfig().getString("chat.prefix", "@gm ");
        String message = event.getMessage();
        if (!message.startsWith(prefix)) {
            return;
        }
        Player player = event.getPlayer();
        if (!canTalkToGameMaster(player)) {
            player.sendMessage(color("&cYou do not have permission to talk to GameMasterMC."));
            // Cancelled so the prefixed message does not reach public chat even when the player is
            // refused.
            event.setCancelled(true);
            return;
        }
        // When broadcasting is off (the default), other players do not see the request; when it is
        // on, the request is both shown in chat and processed.
        if (!getConfig().getBoolean("chat.broadcast-player-requests", false)) {
            event.setCancelled(true);
        }
        handlePlayerRequest(player, message.substring(prefix.length()).trim());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(color("&eUsage: /gm <message|reload|status>"));
            return true;
        }
        // Subcommand names match case-insensitively. Any other first word falls through to
        // free-text chat, so a player message that starts with "reload" runs the subcommand
        // instead.
        String sub = args[0].toLowerCase();
        if (sub.equals("reload")) {
            if (!sender.hasPermission("gamemaster.admin")) {
                sender.sendMessage(color("&cYou do not have permission to reload GameMasterMC."));
                return true;
            }
            reloadServices();
            sender.sendMessage(color("&aGameMasterMC reloaded."));
            return true;
        }
        if (sub.equals("status")) {
            if (!sender.hasPermission("gamemaster.admin")) {
                sender.sendMessage(color("&cYou do not have permission to view GameMasterMC status."));
                return true;
            }
            sender.sendMessage(color("&dGameMasterMC&r endpoint: &f" + getConfig().getString("llm.endpoint")));
            sender.sendMessage(color("&dGameMasterMC&r model: &f" + getConfig().getString("llm.model")));
            sender.sendMessage(color("&dGameMasterMC&r actions: &f" + getConfig().getBoolean("access.allow-actions")));
            sender.sendMessage(color("&dGameMasterMC&r console commands: &f" + getConfig().getBoolean("access.allow-console-commands")));
            return true;
        }
        if (sub.equals("ping")) {
            if (!sender.hasPermission("gamemaster.admin")) {
                sender.sendMessage(color("&cYou do not have permission to ping the LLM."));
                return true;
            }
            sender.sendMessage(color("&dGameMasterMC&r sending diagnostic ping..."));
            // The reply arrives on an HTTP client thread, so runTask moves the sendMessage call
            // onto the server thread.
            llmClient.ping()
                .thenAccept(response -> Bukkit.getScheduler().runTask(this, () -> sender.sendMessage(color("&dGameMasterMC&r ping reply: &f" + response.reply()))))
                .exceptionally(error -> {
                    getLogger().log(Level.WARNING, "LLM ping failed", error);
                    Bukkit.getScheduler().runTask(this, () -> sender.sendMessage(color("&cGameMasterMC ping failed: " + rootMessage(error))));
                    // Returning null completes the chain normally once the failure has been logged
                    // and reported.
                    return null;
                });
            return true;
        }

        // Every argument is joined back into one message: "/gm give me wood" sends "give me wood".
        if (sender instanceof Player player) {
            if (!canTalkToGameMaster(player)) {
                player.sendMessage(color("&cYou do not have permission to talk to GameMasterMC."));
                return true;
            }
            handlePlayerRequest(player, String.join(" ", args));
            return true;
        }
        // Console senders reach this line only with text that is not a subcommand, since chat
        // needs a Player for the snapshot and the actions.
        sender.sendMessage(color("&cOnly players can chat with the model. Use in-game chat or /gm as a player."));
        return true;
    }

    private void handlePlayerRequest(Player player, String message) {
        // A prefix followed only by spaces trims to an empty string and lands here.
        if (message.isBlank()) {
            player.sendMessage(color("&eAsk me something after the prefix."));
            return;
        }
        // Sent at once, because the round trip can take up to llm.timeout-seconds.
        player.sendMessage(color(getConfig().getString("chat.response-prefix", "&d[GameMaster]&r ") + "&7Thinking..."));
        // Three stages: the snapshot on the main thread, the HTTP chat on client threads, then
        // delivery back on the main thread. exceptionally catches a failure from any stage,
        // including the snapshot, and the player sees the same message for every failure.
        snapshotAsync(player)
            .thenCompose(snapshot -> llmClient.chat(player, message, snapshot))
            .thenAccept(response -> Bukkit.getScheduler().runTask(this, () -> deliverResponse(player, response)))
            .exceptionally(error -> {
                getLogger().log(Level.WARNING, "LLM request failed", error);
                Bukkit.getScheduler().runTask(this, () -> player.sendMessage(color("&cGameMasterMC could not reach the local LLM server.")));
                return null;
            });
    }

    /**
     * Bridges a main-thread task into a future, because the chat event thread must not read world
     * state directly. Even when it is called from the main thread, the snapshot runs on a later
     * tick rather than inline.
     */
    private CompletableFuture<String> snapshotAsync(Player player) {
        CompletableFuture<String> future = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(this, () -> {
            try {
                future.complete(serverContext.snapshotFor(player));
            } catch (RuntimeException error) {
                // Without this, an exception inside the task would leave the future incomplete and
                // the whole request chain waiting forever.
                future.completeExceptionally(error);
            }
        });
        return future;
    }

    /**
     * Runs on the main thread. The reply is shown first, then the actions pass three gates in
     * order: none requested, actions disabled (allowed by default), and an optional player
     * permission check (off by default).
     */
    private void deliverResponse(Player player, LlmResponse response) {
        String prefix = color(getConfig().getString("chat.response-prefix", "&d[GameMaster]&r "));
        // An actions-only response with a blank reply prints no reply line.
        if (!response.reply().isBlank()) {
            player.sendMessage(prefix + color(response.reply()));
        }
        if (response.actions().isEmpty()) {
            return;
        }
        if (!getConfig().getBoolean("access.allow-actions", true)) {
            player.sendMessage(color("&eThe model requested actions, but actions are disabled in config."));
            return;
        }
        if (getConfig().getBoolean("access.require-player-tool-permission", false)
            && !player.hasPermission("gamemaster.tool.execute")) {
            player.sendMessage(color("&eThe model requested actions, but your request cannot execute tools."));
            return;
        }
        // Actions run one after another in the model's order, inside the same server tick. Each
        // result goes to the player, and also to the log unless log-actions is set to false.
        for (LlmAction action : response.actions()) {
            ToolResult result = toolExecutor.execute(player, action);
            if (getConfig().getBoolean("access.log-actions", true)) {
                getLogger().info(player.getName() + " triggered LLM action " + action.type() + ": " + result.message());
            }
            player.sendMessage(color("&8[GameMaster action] &7" + result.message()));
        }
    }

    /**
     * Turns "&" codes into chat colours, so "&cHi" shows a red "Hi", and null becomes "". Model
     * replies also pass through it, so the model can colour its own text.
     */
    public static String color(String message) {
        return ChatColor.translateAlternateColorCodes('&', message == null ? "" : message);
    }

    /**
     * Admins always pass, and players without gamemaster.chat never do. An empty allow-list admits
     * every chat holder; otherwise an entry must be "*", the player's name or the UUID string, all
     * compared case-insensitively.
     */
    private boolean canTalkToGameMaster(Player player) {
        if (player.hasPermission("gamemaster.admin")) {
            return true;
        }
        if (!player.hasPermission("gamemaster.chat")) {
            return false;
        }
        List<String> allowed = getConfig().getStringList("chat.allowed-players");
        if (allowed.isEmpty()) {
            return true;
        }
        String name = player.getName();
        String uuid = player.getUniqueId().toString();
        for (String entry : allowed) {
            if (entry.equals("*") || entry.equalsIgnoreCase(name) || entry.equalsIgnoreCase(uuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Futures wrap failures, for example a CompletionException around an IllegalStateException.
     * The loop unwraps to the innermost cause and yields "IllegalStateException: LLM server
     * returned HTTP 500: …".
     */
    private String rootMessage(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getClass().getSimpleName() + ": " + current.getMessage();
    }
}
