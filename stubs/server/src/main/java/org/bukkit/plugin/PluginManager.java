// Stand-in for the Minecraft server (Bukkit API): plugins by name, permission defaults from the
// plugin.yml files, and event dispatch to registered @EventHandler methods by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler spec) { }

    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }
    public Plugin getPlugin(String name) { return plugins.get(name); }
    public void addPermissionDefault(String permission, String def) { permissionDefaults.put(permission, String.valueOf(def).toLowerCase()); }

    /** A permission nobody was granted: its plugin.yml default, op when it has none. */
    public boolean permissionDefault(String permission, boolean op) {
        switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true": return true;
            case "false": return false;
            // Only "not op" means non-ops here; Bukkit also reads spellings such as "!op" and
            // "notop".
            case "not op": return !op;
            default: return op;
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Walks the superclasses' declared methods, private ones included; Bukkit takes the
        // class's own declared methods plus inherited public ones.
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler spec = m.getAnnotation(EventHandler.class);
                // Bad signatures are skipped silently; Bukkit logs an error for them.
                if (spec == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                synchronized (handlers) { handlers.add(new Handler(plugin, listener, m, spec)); }
            }
        }
    }

    public void unregisterAll(Plugin plugin) {
        synchronized (handlers) { handlers.removeIf(h -> h.plugin == plugin); }
    }

    public void callEvent(Event event) {
        List<Handler> list;
        synchronized (handlers) { list = new ArrayList<>(handlers); }
        list.sort(Comparator.comparing(h -> h.spec.priority()));
        for (Handler h : list) {
            if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
            if (h.spec.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                org.bukkit.Bukkit.getServer().getLogger().severe("Could not pass " + event.getClass().getSimpleName() + " to " + h.plugin.getName() + ": " + e.getCause());
            } catch (IllegalAccessException e) {
                org.bukkit.Bukkit.getServer().getLogger().severe("Cannot call handler " + h.method + ": " + e);
            }
        }
    }
}
