// Stand-in for the Minecraft server: one world, the online players, the plugins loaded from their
// plugin.yml (data folder plugins/NAME/ under the root folder), their commands and the ticks.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File root;
    private final List<World> worlds = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<JavaPlugin, List<String>> softDepends = new LinkedHashMap<>();
    private final Logger logger;
    private Consumer<String> output = System.out::println;

    public Server(File root) {
        this.root = root;
        Bukkit.setServer(this);
        worlds.add(new World("world"));
        logger = pluginLogger(null);
    }

    /** Every console line goes through here: printed, or to the consumer a test sets. */
    public void setOutput(Consumer<String> output) { this.output = output; }
    public synchronized void out(String line) { output.accept(line); }

    public Logger pluginLogger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) { out("[" + r.getLevel() + "] " + (name == null ? "" : "[" + name + "] ") + r.getMessage()); }
            @Override
            public void flush() { }
            @Override
            public void close() { }
        });
        return l;
    }

    public Logger getLogger() { return logger; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public List<World> getWorlds() { return new ArrayList<>(worlds); }
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    public Player getPlayerExact(String name) { return players.get(name); }

    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    /** A loaded entity, or null. */
    public Entity getEntity(UUID id) {
        for (World w : worlds) {
            Entity e = w.entity(id);
            if (e != null) return e;
        }
        return null;
    }

    public Player join(String name, boolean op) {
        Player p = new Player(name, worlds.get(0).getSpawnLocation(), op);
        players.put(name, p);
        worlds.get(0).addEntity(p);
        return p;
    }

    /** Loads a plugin jar (or classes folder) from its plugin.yml; it is enabled by enablePlugins. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File file) throws Exception {
        // Child first, as each plugin has its own class loader on a server: a plugin loaded again
        // gets its classes (and their static state) anew.
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, Server.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c != null) return c;
                    try {
                        return findClass(name);
                    } catch (ClassNotFoundException e) {
                        return super.loadClass(name, resolve);
                    }
                }
            }
        };
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("No plugin.yml in " + file);
        Map<String, Object> desc;
        try (InputStream in = yml.openStream()) { desc = new Yaml().load(in); }
        String name = String.valueOf(desc.get("name"));
        logger.info("Loading " + name + " " + desc.getOrDefault("version", ""));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(desc.get("main"))).getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new LinkedHashMap<>();
        Map<String, Object> cmds = (Map<String, Object>) desc.getOrDefault("commands", Map.of());
        for (Map.Entry<String, Object> c : cmds.entrySet()) {
            Map<String, Object> spec = c.getValue() instanceof Map ? (Map<String, Object>) c.getValue() : Map.of();
            // Command aliases from plugin.yml are not registered, unlike on Bukkit, so only the
            // command's own name dispatches.
            PluginCommand pc = new PluginCommand(c.getKey(), String.valueOf(spec.getOrDefault("usage", "/" + c.getKey())), plugin);
            own.put(c.getKey().toLowerCase(), pc);
            commands.put(c.getKey().toLowerCase(), pc);
        }
        Map<String, Object> perms = (Map<String, Object>) desc.getOrDefault("permissions", Map.of());
        for (Map.Entry<String, Object> p : perms.entrySet()) {
            Object def = p.getValue() instanceof Map ? ((Map<String, Object>) p.getValue()).get("default") : null;
            if (def != null) pluginManager.addPermissionDefault(p.getKey(), String.valueOf(def));
        }
        plugin.initialize(this, name, new File(root, "plugins/" + name), loader, own);
        pluginManager.addPlugin(plugin);
        plugins.add(plugin);
        // Only softdepend orders enabling; a depend list is ignored, whereas Bukkit refuses a
        // plugin whose hard dependencies are missing and enables them first.
        softDepends.put(plugin, (List<String>) desc.getOrDefault("softdepend", List.of()));
        return plugin;
    }

    /** Enables the loaded plugins, each after the loaded plugins it soft-depends on. */
    public void enablePlugins() {
        List<JavaPlugin> todo = new ArrayList<>(plugins);
        while (!todo.isEmpty()) {
            JavaPlugin next = todo.get(0);
            for (JavaPlugin p : todo) {
                if (todo.stream().noneMatch(o -> softDepends.get(p).contains(o.getName()))) { next = p; break; }
            }
            todo.remove(next);
            enable(next);
        }
    }

    private void enable(JavaPlugin p) {
        logger.info("Enabling " + p.getName());
        p.setEnabled(true);
        try {
            p.onEnable();
        } catch (Throwable t) {
            logger.severe("Error enabling " + p.getName() + ": " + t);
            disable(p);
            return;
        }
        pluginManager.callEvent(new org.bukkit.event.server.PluginEnableEvent(p));
    }

    private void disable(JavaPlugin p) {
        if (!p.isEnabled()) return;
        logger.info("Disabling " + p.getName());
        try {
            p.onDisable();
        } catch (Throwable t) {
            logger.severe("Error disabling " + p.getName() + ": " + t);
        }
        p.setEnabled(false);
        scheduler.cancelTasks(p);
        pluginManager.unregisterAll(p);
    }

    /** Disables the plugins, last enabled first. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) disable(plugins.get(i));
    }

    /**
     * Time moves only through this call, one scheduler tick per pass, whereas a Bukkit server
     * ticks on its own.
     */
    public void tick(int n) {
        for (int i = 0; i < n; i++) scheduler.tick();
    }

    /** Runs a command line as the sender; an unknown command gets the server's answer. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split(" +");
        PluginCommand cmd = commands.get(parts[0].toLowerCase());
        if (cmd == null || cmd.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        // The executor runs with no check of the command's permission or of its plugin being
        // enabled, and its exceptions pass straight out; Bukkit checks both first and wraps
        // exceptions in a CommandException.
        if (!cmd.getExecutor().onCommand(sender, cmd, parts[0], args)) {
            for (String u : cmd.getUsage().replace("<command>", parts[0]).split("\n")) sender.sendMessage(u);
        }
        return true;
    }

    /** What the command's TabCompleter offers for the last (possibly empty) word of the line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand cmd = commands.get(parts[0].toLowerCase());
        // A missing completer or a null answer gives an empty list here, whereas Bukkit falls back
        // to the executor if it is a TabCompleter and then to matching online player names.
        if (cmd == null || cmd.getTabCompleter() == null || parts.length < 2) return List.of();
        List<String> res = cmd.getTabCompleter().onTabComplete(sender, cmd, parts[0], java.util.Arrays.copyOfRange(parts, 1, parts.length));
        return res == null ? List.of() : res;
    }
}
