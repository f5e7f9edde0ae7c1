/*
 * Shows floating text labels above stacked spawners and above followed entities. When the
 * DecentHolograms plugin is present and enabled, it uses that plugin's API methods, found by
 * reflection; otherwise it uses invisible marker armor stands. Location-based calls turn the block
 * position into a "world:x:y:z" key, while string-key calls use the caller's key; that key indexes
 * either decentHolograms or holograms, and getDecentIdForKey turns it into a cached hologram id.
 * The constructor probes the API, registers a listener that probes again when DecentHolograms
 * enables later, and starts a per-tick task that moves followed holograms using followTargets,
 * followOffsets and followTexts.
 */
package com.torlavel.spawnerz;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Every map here is a plain unsynchronized HashMap; the follow task reads and changes them from
 * the server thread through the Bukkit scheduler.
 */
public class HologramManager {
        // Returns a map of all loot hologram keys and their ArmorStands
        public Map<String, ArmorStand> getLootArmorStands() {
            // Only the armor-stand map is scanned, so loot keys backed by Decent holograms are not
            // included; the returned map is new, but the ArmorStand values are the same live
            // entities.
            Map<String, ArmorStand> result = new HashMap<>();
            for (Map.Entry<String, ArmorStand> entry : holograms.entrySet()) {
                if (entry.getKey().startsWith("loot-")) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
            return result;
        }
    /**
     * Appends one line per message to the plugin's current log file and ignores write failures, so
     * logging never interrupts hologram work.
     */
    private void logToFile(String message) {
        String timestamp = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        // The file is opened in append mode and closed on every call; the cast requires the plugin
        // passed to the constructor to be a SpawnerZPlugin.
        try (java.io.FileWriter fw = new java.io.FileWriter(((SpawnerZPlugin) plugin).getCurrentLogFile(), true)) {
            fw.write("- [" + timestamp + "] " + message + "\n");
        } catch (java.io.IOException e) {
            // Ignore file logging errors
        }
    }

    // Returns the number of loot armor stands managed by this HologramManager
    public int countLootHolograms() {
        // Counts only keys in the armor-stand map that start with "loot-"; Decent-backed keys are
        // not counted.
        int count = 0;
        for (String key : holograms.keySet()) {
            if (key.startsWith("loot-")) count++;
        }
        return count;
    }
    /**
     * Supplies the scheduler owner, the config read by formatAmountName and the logger used by the
     * follow task.
     */
    private final JavaPlugin plugin;
    /**
     * Read only by restoreAll, which rebuilds spawners and labels from every stored stack.
     */
    private final SpawnerStorage storage;
    /**
     * Holds the armor-stand holograms. A key created through the Decent path sits in
     * decentHolograms instead, and the remove methods check both maps.
     */
    private final Map<String, ArmorStand> holograms = new HashMap<>();
    // Map of keys that should follow an entity -> target entity UUID
    private final Map<String, UUID> followTargets = new HashMap<>();
    /**
     * Vertical distance in blocks above the followed entity; the follow task uses 1.0 when a key
     * has no entry.
     */
    private final Map<String, Double> followOffsets = new HashMap<>();
    // Stored text lines for follow-based keys
    private final Map<String, String> followTexts = new HashMap<>();

    // DecentHolograms reflection integration (use these holograms when available)
    private Class<?> decentAPIClass = null;
    /**
     * While this stays null, every new hologram is an armor stand; its parameter list decides
     * argument order in both createOrUpdate overloads.
     */
    private Method decentCreate = null; // create(...) variant
    private Method decentStaticRemove = null; // removeHologram(String)
    /**
     * Set only by the name-and-shape scan in tryInitDecent, which checks just the second
     * parameter, so the first parameter is tested again at each use.
     */
    private Method decentStaticUpdate = null; // static update/move style method (if present)
    private Method decentMoveById = null; // moveHologram(String, Location) static variant
    private Method decentGetById = null; // getHologram(String) static variant
    private Method decentSetLines = null; // setHologramLines(hologramObj, List<String>) static variant
    // Cache of instance methods discovered on Hologram objects to update them (e.g., update(Location) or update(String[]))
    private final Map<Class<?>, Method> decentInstanceUpdaters = new HashMap<>();
    /**
     * Key to the object returned by the create call. Having an entry marks a key as Decent-backed;
     * most updates go through the id from getDecentIdForKey, and only instance updaters and
     * instance removal use the object itself.
     */
    private final Map<String, Object> decentHolograms = new HashMap<>();

    // Mapping from hologram key -> Decent hologram id used for updates
    private final Map<String, String> decentIds = new HashMap<>();

    /**
     * The flag gates both the immediate probe and the listener's later probe; with false,
     * decentCreate stays null and every hologram is an armor stand.
     */
    public HologramManager(JavaPlugin plugin, SpawnerStorage storage, boolean useDecentHolograms) {
        this.plugin = plugin;
        this.storage = storage;
        // Try to integrate with DecentHolograms via reflection unless caller disabled it
        if (useDecentHolograms) {
            // Runs the probe now; if DecentHolograms is not yet enabled, it returns early and the
            // listener below gets another chance.
            tryInitDecent();
        }

        // Register listener to detect DecentHolograms enabling at runtime (handles delayed plugin enable)
        try {
            // The listener lets the API be picked up if DecentHolograms enables after this manager
            // is built, unless the constructor flag turned the integration off.
            Bukkit.getPluginManager().registerEvents(new Listener() {
                // Any later enable event for a plugin named exactly "DecentHolograms" reruns
                // tryInitDecent, which overwrites whatever method fields it finds again.
                @EventHandler
                public void onPluginEnable(PluginEnableEvent ev) {
                    if (useDecentHolograms && ev.getPlugin() != null && "DecentHolograms".equals(ev.getPlugin().getName())) {
                        tryInitDecent();
                    }
                }
            }, plugin);
        } catch (Throwable ignored) {}
        // Periodically update any holograms that follow entities (keeps them attached to mob heads)
            new BukkitRunnable() {
                // Runs first after one tick and then every tick, so followed holograms trail their
                // entity by at most one tick.
                @Override
                public void run() {
                    try {
                        // Iterates a copy because the loop body removes keys from followTargets
                        // and calls methods that change the maps; changing the live map
                        // mid-iteration would throw ConcurrentModificationException.
                        for (Map.Entry<String, UUID> e : new HashMap<>(followTargets).entrySet()) {
                            String key = e.getKey();
                            UUID id = e.getValue();
                            Entity ent = null;
                            try {
                                // Bukkit.getEntity returns null when no entity with that UUID is
                                // found, and that is handled the same as a removed target.
                                ent = Bukkit.getEntity(id);
                            } catch (Throwable ignored) {}
                            // A missing target deletes the hologram and drops the key from all
                            // three follow maps, so the label is not revived if the entity comes
                            // back.
                            if (ent == null) {
                                // target gone -> remove hologram and stop following
                                removeByKey(key);
                                followTargets.remove(key);
                                followOffsets.remove(key);
                                followTexts.remove(key);
                                continue;
                            }
                            // Example: an entity at y=64.0 with offset 2.2 puts the label at
                            // y=66.2, and a key with no offset entry lands at y=65.0.
                            double offset = followOffsets.getOrDefault(key, 1.0);
                            // Position the hologram above the entity location using a fixed offset
                            Location loc = ent.getLocation().clone().add(0.0, offset, 0.0);
                            String text = followTexts.get(key);
                            // Decent-backed keys try a chain of methods, and each success ends the
                            // key with continue: static move, discovered static updater, cached
                            // instance updater, getHologram plus setHologramLines, then
                            // createOrUpdate.
                            Object dh = decentHolograms.get(key);
                            if (dh != null) {
                                // Update Decent hologram by id where possible
                                String did = getDecentIdForKey(key);
                                try {
                                    // Prefer static moveHologram(id, location) if available
                                    if (decentMoveById != null) {
                                        try {
                                            // A successful move does not resend text; new text
                                            // reaches Decent holograms through
                                            // createOrUpdateFollowing, which calls createOrUpdate.
                                            decentMoveById.invoke(null, did, loc);
                                            continue; // done
                                        } catch (Exception ex) {
                                            // If we cannot move, at least update lines to keep display (best-effort)
                                            if (decentGetById != null && decentSetLines != null) {
                                                // If the move throws, only the lines are refreshed,
                                                // so the label stays where it was for this tick.
                                                try {
                                                    Object holo = decentGetById.invoke(null, did);
                                                    decentSetLines.invoke(null, holo, Collections.singletonList(text));
                                                } catch (Exception ignored) {}
                                            }
                                            continue;
                                        }
                                    }
                                    // Try a static update method discovered at init
                                    if (decentStaticUpdate != null) {
                                        try {
                                            // The first parameter must be String because the id
                                            // goes there; the second parameter's type picks what
                                            // is sent: the location, the text, a one-element
                                            // String array or a singleton list. Any other shape
                                            // falls through to the instance updater.
                                            Class<?>[] params = decentStaticUpdate.getParameterTypes();
                                            if (params.length == 2 && params[0] == String.class && params[1].isAssignableFrom(Location.class)) {
                                                decentStaticUpdate.invoke(null, did, loc);
                                                continue;
                                            } else if (params.length == 2 && params[0] == String.class && params[1] == String.class) {
                                                decentStaticUpdate.invoke(null, did, text);
                                                continue;
                                            } else if (params.length == 2 && params[0] == String.class && params[1].isArray() && params[1].getComponentType() == String.class) {
                                                decentStaticUpdate.invoke(null, did, new String[]{text});
                                                continue;
                                            } else if (params.length == 2 && params[0] == String.class && java.util.List.class.isAssignableFrom(params[1])) {
                                                decentStaticUpdate.invoke(null, did, java.util.Collections.singletonList(text));
                                                continue;
                                            }
                                        } catch (Exception ignored) {}
                                    }
                                    // Try instance updater cached
                                    Method inst = decentInstanceUpdaters.get(dh.getClass());
                                    // The updater is looked up once per hologram class and cached.
                                    // The first public method in getMethods order whose name has
                                    // one of the fragments and that takes one matching parameter
                                    // is chosen, and that order is not specified by Java.
                                    if (inst == null) {
                                        for (Method m2 : dh.getClass().getMethods()) {
                                            String nm = m2.getName().toLowerCase();
                                            if (nm.contains("update") || nm.contains("teleport") || nm.contains("set") || nm.contains("move") || nm.contains("refresh")) {
                                                Class<?>[] p2 = m2.getParameterTypes();
                                                if (p2.length == 1 && (p2[0].isAssignableFrom(Location.class) || p2[0] == String.class || p2[0].isArray() || java.util.List.class.isAssignableFrom(p2[0]))) {
                                                    inst = m2;
                                                    decentInstanceUpdaters.put(dh.getClass(), inst);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if (inst != null) {
                                        Class<?>[] params = inst.getParameterTypes();
                                        // Dispatch follows the cached method's single parameter
                                        // type; the String array is cast to Object so invoke
                                        // passes it as one argument instead of spreading it as
                                        // varargs.
                                        if (params.length == 1 && params[0].isAssignableFrom(Location.class)) {
                                            inst.invoke(dh, loc);
                                            continue;
                                        } else if (params.length == 1 && params[0] == String.class) {
                                            inst.invoke(dh, text);
                                            continue;
                                        } else if (params.length == 1 && params[0].isArray() && params[0].getComponentType() == String.class) {
                                            inst.invoke(dh, (Object) new String[]{text});
                                            continue;
                                        } else if (params.length == 1 && List.class.isAssignableFrom(params[0])) {
                                            inst.invoke(dh, Collections.singletonList(text));
                                            continue;
                                        }
                                        // Reached when the cached method takes an array of some
                                        // other element type; the string-key createOrUpdate then
                                        // tries its own update and creation order.
                                        createOrUpdate(key, loc, text != null ? text : "");
                                        continue;
                                    }
                                    // Fall back to getHologram + setHologramLines
                                    if (decentGetById != null && decentSetLines != null) {
                                        try {
                                            Object holo = decentGetById.invoke(null, did);
                                            if (holo != null) {
                                                decentSetLines.invoke(null, holo, Collections.singletonList(text));
                                            }
                                            continue;
                                        } catch (Exception ignored) {}
                                    }
                                } catch (Throwable ignored) {}
                                // Last resort: recreate/update through the generic path
                                try { createOrUpdate(key, loc, text != null ? text : ""); } catch (Throwable ignored) {}
                                continue;
                            }
                            // Move ArmorStand hologram (if present)
                            ArmorStand as = holograms.get(key);
                            // A dead or absent stand under a followed key is respawned through
                            // createOrUpdate, which places it at loc.
                            if (as == null || as.isDead()) {
                                // hologram missing; create it again
                                try { createOrUpdate(key, loc, text != null ? text : ""); } catch (Throwable ignored) {}
                                continue;
                            }
                            // This teleports to loc directly, as createOrUpdate(String, ...)
                            // places stands.
                            as.teleport(loc);
                            // Null text leaves the current name as it is; otherwise the name is
                            // set every tick, so a new followTexts value shows on the next run.
                            if (text != null) as.setCustomName(text);
                        }
                    } catch (Throwable t) {
                        // avoid breaking the plugin on unexpected exceptions
                        plugin.getLogger().warning("Hologram follow updater error: " + t.getMessage());
                    }
                }
            }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Fills the decent* method fields and logs and returns at the first missing piece. Fields are
     * not reset at the start, so values from an earlier run stay when a later run returns early.
     */
    private void tryInitDecent() {
        try {
            org.bukkit.plugin.Plugin p = Bukkit.getPluginManager().getPlugin("DecentHolograms");
            if (p == null) {
                logToFile("DecentHolograms plugin not found; falling back to armor stands.");
                return;
            }
            // Check common API class names to be resilient across versions
            java.util.List<String> candidates = java.util.Arrays.asList(
                    "eu.decentsoftware.holograms.api.DHAPI",
                    "eu.decentsoftware.holograms.api.DecentHologramsAPI",
                    "eu.decentsoftware.holograms.api.DecentHolograms",
                    "me.decentsoftware.holograms.api.HologramAPI",
                    "me.decentsoftware.holograms.hologram.HologramAPI"
            );
            // The API classes are loaded through the DecentHolograms plugin's own class loader
            // instead of this class's loader.
            ClassLoader cl = p.getClass().getClassLoader();
            for (String name : candidates) {
                try {
                    // The first candidate name that loads wins; passing true runs that class's
                    // static initializer at this point.
                    Class<?> c = Class.forName(name, true, cl);
                    decentAPIClass = c;
                    break;
                } catch (ClassNotFoundException ignored) {}
            }
            if (decentAPIClass == null) {
                logToFile("DecentHolograms classes not found; falling back to armor stands.");
                return;
            }

            // Before creating anything, ensure the plugin is enabled. If not, fallback to armor stands.
            try {
                // The enabled check comes after class lookup, so a disabled plugin still leaves
                // decentAPIClass set but no method fields filled.
                if (!p.isEnabled()) {
                    logToFile("DecentHolograms plugin found but not enabled; falling back to armor stands.");
                    return;
                }

                // Resolve expected signatures now that the Hologram class is loadable
                Class<?> holoCls = Class.forName("eu.decentsoftware.holograms.api.holograms.Hologram", false, cl);
                // decentCreate should accept: String id, Location loc, List<String> lines
                try {
                    // Exact signatures are tried before any scan: the three-argument create, then
                    // the two-argument create, then removal, move, get and set-lines by their
                    // exact names.
                    decentCreate = decentAPIClass.getMethod("createHologram", String.class, Location.class, List.class);
                } catch (NoSuchMethodException ex) {
                    // try createHologram(String, Location)
                    try { decentCreate = decentAPIClass.getMethod("createHologram", String.class, Location.class); } catch (NoSuchMethodException ex2) { decentCreate = null; }
                }
                // Static removeHologram(String id)
                try { decentStaticRemove = decentAPIClass.getMethod("removeHologram", String.class); } catch (NoSuchMethodException ignored) { decentStaticRemove = null; }
                // Static moveHologram(String id, Location) if available
                try { decentMoveById = decentAPIClass.getMethod("moveHologram", String.class, Location.class); } catch (NoSuchMethodException ignored) { decentMoveById = null; }
                // Static getHologram(String) and setHologramLines for reflection-based fallback
                try { decentGetById = decentAPIClass.getMethod("getHologram", String.class); } catch (NoSuchMethodException ignored) { decentGetById = null; }
                try { decentSetLines = decentAPIClass.getMethod("setHologramLines", holoCls, java.util.List.class); } catch (NoSuchMethodException ignored) { decentSetLines = null; }
            } catch (ExceptionInInitializerError | IllegalStateException initEx) {
                // The API may throw during class initialization if it is not ready yet. Fallback gracefully.
                    logToFile("DecentHolograms API not ready: " + initEx.getMessage() + " - falling back to armor stands.");
                return;
            } catch (Throwable ignored) {}
            // If specific API methods were not found, try a best-effort search for compatible static methods
            if (decentCreate == null || decentStaticRemove == null) {
                // This scan runs only when create or remove is still missing. The static updater
                // is searched only here, so when both exact lookups succeed, decentStaticUpdate
                // stays null.
                for (Method m : decentAPIClass.getMethods()) {
                    if (!Modifier.isStatic(m.getModifiers())) continue;
                    String name = m.getName().toLowerCase();
                    if (name.contains("create") || name.contains("spawn") || name.contains("new")) {
                        Class<?>[] params = m.getParameterTypes();
                        if (params.length >= 2) {
                            if (params[0].isAssignableFrom(Location.class)) {
                                if (params[1].isArray() && params[1].getComponentType() == String.class) { decentCreate = m; break; }
                                if (List.class.isAssignableFrom(params[1])) { decentCreate = m; break; }
                                if (params[1] == String.class) { decentCreate = m; break; }
                            }
                        }
                    }
                }
                for (Method m : decentAPIClass.getMethods()) {
                    if (!Modifier.isStatic(m.getModifiers())) continue;
                    String name = m.getName().toLowerCase();
                    if (name.contains("remove") || name.contains("delete") || name.contains("destroy")) {
                        Class<?>[] params = m.getParameterTypes();
                        // Takes the first static remove/delete/destroy method with one parameter
                        // of any type, and this can replace an exact removeHologram(String) found
                        // earlier.
                        if (params.length == 1) { decentStaticRemove = m; break; }
                    }
                }
                    // Best-effort search for any static update/move/teleport style method
                    for (Method m : decentAPIClass.getMethods()) {
                        // The static updater is the first static method whose name has one of the
                        // fragments and that takes two parameters, the second being a Location
                        // supertype, String, any array or a List.
                        if (!Modifier.isStatic(m.getModifiers())) continue;
                        String name = m.getName().toLowerCase();
                        if (name.contains("update") || name.contains("set") || name.contains("teleport") || name.contains("move") || name.contains("refresh")) {
                            Class<?>[] params = m.getParameterTypes();
                            if (params.length == 2 && (params[1].isAssignableFrom(Location.class) || params[1] == String.class || params[1].isArray() || java.util.List.class.isAssignableFrom(params[1]))) {
                                decentStaticUpdate = m;
                                // the first parameter type is checked when the method is used
                                break;
                            }
                        }
                    }
            }

            // Success depends on decentCreate alone; every caller checks each of the other method
            // fields for null before using it.
            if (decentCreate != null) {
                logToFile("DecentHolograms API reflection initialized; will use DecentHolograms for holograms.");
                try { logToFile("Decent create method: " + decentCreate.toGenericString()); } catch (Throwable ignored) {}
                try { logToFile("Decent remove method: " + (decentStaticRemove != null ? decentStaticRemove.toGenericString() : "<none>")); } catch (Throwable ignored) {}
                try { logToFile("Decent moveById method: " + (decentMoveById != null ? decentMoveById.toGenericString() : "<none>")); } catch (Throwable ignored) {}
                try { logToFile("Decent getById method: " + (decentGetById != null ? decentGetById.toGenericString() : "<none>")); } catch (Throwable ignored) {}
                try { logToFile("Decent setLines method: " + (decentSetLines != null ? decentSetLines.toGenericString() : "<none>")); } catch (Throwable ignored) {}
            } else {
                logToFile("DecentHolograms API found but no compatible create method discovered; falling back to armor stands.");
            }
        } catch (Exception ex) {
            // Only Exceptions are caught here; Errors raised outside the inner block propagate to
            // the caller.
            logToFile("WARNING: Failed to init DecentHolograms reflection: " + ex.getMessage());
        }
    }

    /**
     * Uses block coordinates, which floor, so every point in one block shares a key; for example,
     * (10.7, 64.2, -3.1) in world "world" gives "world:10:64:-4".
     */
    private String key(Location loc) {
        return loc.getWorld().getName() + ":" + loc.getBlockX() + ":" + loc.getBlockY() + ":" + loc.getBlockZ();
    }

    // Derive a stable Decent hologram ID from a location key. Caches mapping for updates/removal.
    private String getDecentIdForKey(String k) {
        // Example: key "world:10:64:-4" becomes slug "world_10_64_-4", and the id is
        // "spawnerz-world_10_64_-4-" followed by the key's String.hashCode in hex. The cache keeps
        // one id per key for the manager's lifetime, and nothing in this class clears it.
        try {
            if (decentIds.containsKey(k)) return decentIds.get(k);
            // Create a safe slug + hash to ensure uniqueness and length safety
            String base = k.replaceAll("[^A-Za-z0-9_-]", "_");
            String hash = Integer.toHexString(k.hashCode());
            String candidate = "spawnerz-" + base + "-" + hash;
            // Ensure not too long
            if (candidate.length() > 64) candidate = candidate.substring(0, 64);
            decentIds.put(k, candidate);
            return candidate;
        } catch (Throwable ignored) {
            return k.replaceAll("[^A-Za-z0-9_-]", "_");
        }
    }

    // Creates or replaces the spawner hologram via DecentHolograms (fallback to ArmorStand)
    public void createOrUpdate(Location loc, EntityType type, int count) {
        // Replaces instead of updating: remove runs first, so the old Decent hologram or stand is
        // gone before the new one is made under the same block key.
        String k = key(loc);
        // remove existing (either decent object or ArmorStand)
        remove(loc);

        World w = loc.getWorld();
        if (w == null) return;

        // With default config, count 5 and type ZOMBIE give "5 x Zombie", with the amount colored
        // &6 and the name colored &e.
        String text = formatAmountName(count, prettyName(type));

        // Place hologram slightly above the spawner center
        Location holoLoc = loc.clone().add(0.5, 1.4, 0.5);

        // Try DecentHolograms reflection path
        if (decentCreate != null) {
            // Both the Decent path and the stand path use holoLoc; for a block location (10, 64,
            // -4), that is (10.5, 65.4, -3.5), centred over the block.
            try {
                Object ret = null;
                String did = getDecentIdForKey(k);
                // If decentCreate expects (String, Location, List<String>), pass id first
                if (decentCreate.getParameterTypes().length == 3 && decentCreate.getParameterTypes()[0] == String.class) {
                    // An IllegalArgumentException from mismatched argument types retries the
                    // two-argument form with just the id and location.
                    try {
                        ret = decentCreate.invoke(null, did, holoLoc, Collections.singletonList(text));
                    } catch (IllegalArgumentException iae) {
                        try { ret = decentCreate.invoke(null, did, holoLoc); } catch (Exception ignored) {}
                    }
                } else {
                    Class<?>[] params = decentCreate.getParameterTypes();
                    // Location-first shapes receive no id and take the text as an array, a list or
                    // a String, depending on the second parameter.
                    if (params.length >= 2 && params[0].isAssignableFrom(Location.class)) {
                        if (params[1].isArray() && params[1].getComponentType() == String.class) {
                            ret = decentCreate.invoke(null, holoLoc, new String[]{text});
                        } else if (List.class.isAssignableFrom(params[1])) {
                            ret = decentCreate.invoke(null, holoLoc, Collections.singletonList(text));
                        } else if (params[1] == String.class) {
                            ret = decentCreate.invoke(null, holoLoc, text);
                        } else {
                            try { ret = decentCreate.invoke(null, holoLoc, text); } catch (Exception ignored) {}
                        }
                    } else if (params.length >= 2 && params[0] == String.class && params[1].isAssignableFrom(Location.class)) {
                        try { ret = decentCreate.invoke(null, did, holoLoc); } catch (Exception ignored) {}
                    }
                }
                // Method.invoke returns null for void methods, so a void create, or a branch that
                // swallowed its error, falls through to the armor stand.
                if (ret != null) {
                    decentHolograms.put(k, ret);
                    logToFile("Created DecentHologram at " + k);
                    return;
                }
            } catch (Exception ex) {
                // The exception and its stack trace are written to the log file, then the armor
                // stand is spawned at the same position.
                logToFile("WARNING: Failed to create DecentHologram via reflection: " + ex + " - attempting fallback.");
                try {
                    java.io.StringWriter sw = new java.io.StringWriter();
                    ex.printStackTrace(new java.io.PrintWriter(sw));
                    logToFile("WARNING: " + sw.toString());
                } catch (Throwable ignored) {}
            }
        }

        // Spawn ArmorStand fallback
        ArmorStand as = (ArmorStand) w.spawnEntity(holoLoc, EntityType.ARMOR_STAND);
        // Invisible body, marker mode (tiny collision box) and a visible custom name leave only
        // the text line showing.
        as.setVisible(false);
        as.setMarker(true);
        as.setCustomNameVisible(true);
        as.setCustomName(text);
        holograms.put(k, as);
    }

    /**
     * Removes the hologram for the block containing loc. When the Decent removal succeeds, this
     * returns early, so the armor-stand step runs only if there was no Decent entry or every
     * Decent attempt fell through.
     */
    public void remove(Location loc) {
        String k = key(loc);
        // Try Decent removal first
        Object dh = decentHolograms.remove(k);
        // The Decent entry has already left the map at this point, so even a failed API removal
        // forgets the object.
        if (dh != null) {
            try {
                // prefer static removal via id if available
                if (decentStaticRemove != null) {
                    try {
                    String did = getDecentIdForKey(k);
                    decentStaticRemove.invoke(null, did);
                        return;
                    } catch (Exception ex) {
                        logToFile("WARNING: Decent static remove invocation failed: " + ex + " - will try instance remove.");
                        try { java.io.StringWriter sw = new java.io.StringWriter(); ex.printStackTrace(new java.io.PrintWriter(sw)); logToFile("WARNING: " + sw.toString()); } catch (Throwable ignored) {}
                    }
                }
                // Otherwise try common instance methods on Hologram object
                for (String mName : new String[]{"delete", "remove", "destroy"}) {
                    // No-argument instance methods are tried in the order delete, remove, destroy.
                    // An exception thrown by the method itself goes to the outer catch, which logs
                    // it and moves on to stand removal.
                    try {
                        Method m = dh.getClass().getMethod(mName);
                        m.invoke(dh);
                        return;
                    } catch (NoSuchMethodException ignored) {}
                }
            } catch (Exception ex) {
                logToFile("WARNING: Failed to remove DecentHologram via reflection: " + ex.getMessage());
            }
        }

        // ArmorStand fallback removal
        ArmorStand as = holograms.remove(k);
        // Dead stands are only dropped from the map, since they are already gone from the world.
        if (as != null && !as.isDead()) {
            as.remove();
        }
    }

    // Create or update a hologram under an arbitrary key
    public void createOrUpdate(String key, Location loc, String text) {
        // Updates in place where it can, in this order: Decent move and set lines, then an
        // existing live stand, then a new Decent hologram, then a new stand. Here loc is used as
        // given, with no block-centring offset.
        World w = loc.getWorld();
        if (w == null) return;
        // If DecentHolograms object exists for this key, update it in-place instead of replacing it.
        Object existingDecent = decentHolograms.get(key);
        if (existingDecent != null) {
            String did = getDecentIdForKey(key);
            boolean updated = false;
            try {
                // Both the move and the set-lines call are attempted, and either one succeeding
                // counts as an update; with move working and lines failing, the old text remains.
                if (decentMoveById != null) {
                    try {
                        decentMoveById.invoke(null, did, loc);
                        updated = true;
                    } catch (Exception ex) {
                        // ignore and try other methods
                    }
                }
                if (decentGetById != null && decentSetLines != null) {
                    try {
                        Object holo = decentGetById.invoke(null, did);
                        if (holo != null) {
                            decentSetLines.invoke(null, holo, Collections.singletonList(text));
                            updated = true;
                        }
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            } catch (Throwable ignored) {}
            // If neither call worked, control falls through; a Decent hologram created later
            // replaces this key's entry in decentHolograms.
            if (updated) return;
            // If we couldn't update via Decent API, but an ArmorStand exists, move/update that instead of creating another hologram.
        }

        // ArmorStand update fallback (move/update existing ArmorStand) before creating any new Decent object.
        ArmorStand asExisting = holograms.get(key);
        // Only a live stand is reused; a dead one is later replaced, and the put at the end
        // overwrites its entry.
        if (asExisting != null && !asExisting.isDead()) {
            asExisting.teleport(loc);
            asExisting.setCustomName(text);
            asExisting.setCustomNameVisible(true);
            return;
        }

        // Try DecentHolograms creation
        if (decentCreate != null) {
            // Same argument dispatch as the location overload, except that the three-argument form
            // has no two-argument retry. Failures in the location-first branches go to the catch
            // and then to the stand fallback.
            try {
                Object ret = null;
                Class<?>[] params = decentCreate.getParameterTypes();
                String did = getDecentIdForKey(key);
                // A new Decent hologram gets loc as passed, as armor stands do.
                if (params.length == 3 && params[0] == String.class) {
                    try { ret = decentCreate.invoke(null, did, loc, Collections.singletonList(text)); } catch (Exception ignored) {}
                } else if (params.length >= 2 && params[0].isAssignableFrom(Location.class)) {
                    if (params[1].isArray() && params[1].getComponentType() == String.class) {
                        ret = decentCreate.invoke(null, loc, new String[]{text});
                    } else if (List.class.isAssignableFrom(params[1])) {
                        ret = decentCreate.invoke(null, loc, Collections.singletonList(text));
                    } else if (params[1] == String.class) {
                        ret = decentCreate.invoke(null, loc, text);
                    } else {
                        try { ret = decentCreate.invoke(null, loc, text); } catch (Exception ignored) {}
                    }
                } else if (params.length >= 2 && params[0] == String.class && params[1].isAssignableFrom(Location.class)) {
                    try { ret = decentCreate.invoke(null, did, loc); } catch (Exception ignored) {}
                }
                if (ret != null) {
                    decentHolograms.put(key, ret);
                    logToFile("Created DecentHologram at " + key);
                    return;
                }
            } catch (Exception ex) {
                logToFile("WARNING: Failed to create DecentHologram via reflection: " + ex.getMessage());
            }
        }

        // Spawn ArmorStand fallback
        ArmorStand as = (ArmorStand) w.spawnEntity(loc, EntityType.ARMOR_STAND);
        // Same stand setup as the location overload, but it spawns at loc exactly and is stored
        // under the caller's key.
        as.setVisible(false);
        as.setMarker(true);
        as.setCustomNameVisible(true);
        as.setCustomName(text);
        holograms.put(key, as);
    }

    // Create or update a hologram that follows an Entity; the updater task moves it every tick.
    public void createOrUpdateFollowing(String key, Entity target, String text, double offsetY) {
        // Example: a target at y=70.0 with offsetY 2.5 gives an initial label at y=72.5, and the
        // follow task recomputes this position every tick.
        Location loc = target.getLocation().clone().add(0, offsetY, 0);
        // If hologram already exists for this key, update stored offset/text and instantly move it
        if (followTargets.containsKey(key)) {
            // update stored offsets/text
            followOffsets.put(key, offsetY);
            // A key already being followed keeps its original target UUID; only the offset and
            // text change, so a different entity passed for the same key is not adopted.
            followTexts.put(key, text);
            // immediate one-time teleport to minimize visible delay
            createOrUpdate(key, loc, text);
            return;
        }
        // Create hologram once (if not present) and then rely on the updater to move it
        createOrUpdate(key, loc, text);
        // The hologram is created before the key enters followTargets; a key that already had an
        // unfollowed hologram is moved and from here on follows the target.
        followTargets.put(key, target.getUniqueId());
        followOffsets.put(key, offsetY);
        followTexts.put(key, text);
    }

    // Remove a hologram by an arbitrary string key
    public void removeByKey(String key) {
        // Unlike remove, this tries instance methods first, then the static remover by id, then
        // the static remover with the object. Stand removal runs afterwards in every case, and the
        // follow maps are not cleared here, so while a followed target still exists the follow
        // task recreates the label on the next tick.
        logToFile("[DEBUG] HologramManager.removeByKey called for key: " + key);
        Object dh = decentHolograms.remove(key);
        boolean removed = false;
        if (dh != null) {
            logToFile("[DEBUG] Removing DecentHologram for key: " + key);
            try {
                // The first existing no-argument method among delete, remove and destroy is
                // invoked, and the loop stops there.
                for (String mName : new String[]{"delete", "remove", "destroy"}) {
                    try {
                        Method m = dh.getClass().getMethod(mName);
                        m.invoke(dh);
                        logToFile("[DEBUG] Invoked method '" + mName + "' on DecentHologram for key: " + key);
                        removed = true;
                        break;
                    } catch (NoSuchMethodException ignored) {}
                }
                // If instance removal failed, try static removal by id and by object
                if (!removed && decentStaticRemove != null) {
                    // Runs only when no instance method existed; a throw from the id call leaves
                    // removed false so the object call is tried.
                    try {
                        decentStaticRemove.invoke(null, getDecentIdForKey(key));
                        logToFile("[DEBUG] Invoked decentStaticRemove by id for key: " + key);
                        removed = true;
                    } catch (Exception ex) {
                        // ignore
                    }
                    if (!removed) {
                        try {
                            // This works only if the static remover's single parameter accepts the
                            // hologram object; otherwise invoke throws and the error is ignored.
                            decentStaticRemove.invoke(null, dh);
                            logToFile("[DEBUG] Invoked decentStaticRemove by object for key: " + key);
                            removed = true;
                        } catch (Exception ex) {
                            // ignore
                        }
                    }
                }
            } catch (Exception ex) {
                logToFile("WARNING: Failed to remove DecentHologram via reflection: " + ex.getMessage());
            }
        }
        // The "not found" debug line is written only when there was no stand and the Decent path
        // removed nothing.
        ArmorStand as = holograms.remove(key);
        if (as != null) {
            logToFile("[DEBUG] Removing ArmorStand hologram for key: " + key);
            if (!as.isDead()) as.remove();
        } else if (!removed) {
            logToFile("[DEBUG] No ArmorStand hologram found for key: " + key);
        }
    }

    /**
     * Clears only armor stands. Decent holograms, follow entries and cached ids stay, so the
     * follow task respawns stands for followed keys whose targets still exist.
     */
    public void removeAll() {
        for (ArmorStand as : holograms.values()) {
            if (as != null && !as.isDead()) as.remove();
        }
        holograms.clear();
    }

    /**
     * For each stored stack, restores the spawner block, sets its mob type and then replaces the
     * label through the location-based createOrUpdate.
     */
    public void restoreAll() {
        for (SpawnerStack s : storage.getAll()) {
            // The block is made a spawner before its state is read, so the instanceof check below
            // sees a CreatureSpawner.
            if (s.getLocation().getBlock().getType() != Material.SPAWNER) {
                s.getLocation().getBlock().setType(Material.SPAWNER);
            }
            // getState returns a snapshot, so the type change needs update() to be written back to
            // the block.
            if (s.getLocation().getBlock().getState() instanceof CreatureSpawner) {
                CreatureSpawner cs = (CreatureSpawner) s.getLocation().getBlock().getState();
                cs.setSpawnedType(s.getType());
                cs.update();
            }
            createOrUpdate(s.getLocation(), s.getType(), s.getCount());
        }
    }

        /**
         * Example: ZOMBIE_VILLAGER becomes "zombie villager" and then "Zombie Villager"; empty
         * parts from repeated underscores are skipped, and trim drops the trailing space.
         */
        public String prettyName(EntityType type) {
            String name = type.name().toLowerCase().replace('_', ' ');
            String[] parts = name.split(" ");
            StringBuilder sb = new StringBuilder();
            for (String p : parts) {
                if (p.length() == 0) continue;
                sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(" ");
            }
            return sb.toString().trim();
        }

        /**
         * Fills the %amount% and %name% placeholders in the configured format, adding the
         * configured colors only when the format has none of its own, and converts & codes to
         * section-sign colors.
         */
        public String formatAmountName(int amount, String name) {
            // Load defaults from config if available
            String defaultFormat = "%amount% x %name%";
            String format = defaultFormat;
            String amtColor = "&6";
            String nameColor = "&e";
            try {
                // If the config read throws, the built-in format and the &6 and &e colors are
                // kept.
                if (plugin.getConfig() != null) {
                    format = plugin.getConfig().getString("hologram-format", defaultFormat);
                    amtColor = plugin.getConfig().getString("hologram-color-amount", amtColor);
                    nameColor = plugin.getConfig().getString("hologram-color-name", nameColor);
                }
            } catch (Throwable ignored) {}

                // A null name is shown as "Item", and an empty or blank format goes back to the
                // default.
                String resolvedName = (name == null) ? "Item" : name;
                // If the configured format already contains color codes (either as '&' shortcodes or raw '\u00A7'),
                // don't prepend extra color codes which could cause duplication.
                if (format == null || format.trim().isEmpty()) format = defaultFormat;
                // Any '&' counts, even one that is not part of a color code, and it stops both
                // colors from being added.
                boolean formatHasColors = format.contains("&") || format.contains("\u00A7");

                String amountStr = formatHasColors ? String.valueOf(amount) : ((amtColor == null ? "&6" : amtColor) + amount);
                String nameStr = formatHasColors ? resolvedName : ((nameColor == null ? "&e" : nameColor) + resolvedName);

                // Example: with format "&b%amount%x &f%name%", amount 3 and name "Pig", the result
                // is "&b3x &fPig" before translation, with no extra colors added.
                String built = format.replace("%amount%", amountStr).replace("%name%", nameStr);
                // Any & followed by a valid code character becomes a section-sign color, including
                // ones in the configured colors and in the name.
                return ChatColor.translateAlternateColorCodes('&', built);
        }
    }
