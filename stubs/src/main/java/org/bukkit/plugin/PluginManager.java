package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's PluginManager: loads a plug-in jar by its plugin.yml (main class,
 * commands, permission defaults), enables it and calls its event handlers.
 */
public class PluginManager {
    private record Handler(Listener listener, Method method, int priority) {
    }

    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Set<String> defaultPermissions = ConcurrentHashMap.newKeySet();

    @SuppressWarnings("unchecked")
    public Plugin loadPlugin(File jar) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yml);
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(description, new File("plugins", description.getName()), loader);
        ((Map<String, Object>) yml.getOrDefault("commands", Map.of())).keySet()
            .forEach(name -> commands.put(name.toLowerCase(), new PluginCommand(plugin)));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of())).forEach((name, permission) -> {
            // Only a default of true is kept; Bukkit's op and not op defaults are dropped.
            if ("true".equals(String.valueOf(permission.get("default")))) {
                defaultPermissions.add(name);
            }
        });
        plugins.add(plugin);
        return plugin;
    }

    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    public void disablePlugins() {
        plugins.forEach(plugin -> ((JavaPlugin) plugin).setEnabled(false));
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public Set<String> getDefaultPermissions() {
        return defaultPermissions;
    }

    /**
     * The plugin argument is ignored: handlers register even while it is disabled and stay after
     * disabling, where Bukkit refuses a disabled plug-in.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, annotation.priority().ordinal()));
            }
        }
        handlers.sort(Comparator.comparingInt(Handler::priority));
    }

    /** Calls each registered handler whose parameter accepts the event, lowest priority first. */
    public void callEvent(Object event) {
        for (Handler handler : handlers) {
            // A handler also receives subclasses of its parameter type, and any object counts as
            // an event; Bukkit dispatches by each event class's own handler list.
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (IllegalAccessException | InvocationTargetException error) {
                    error.printStackTrace();
                }
            }
        }
    }
}
