/*
 * Checks that hologram text goes through the DecentHolograms plugin when it is loaded and the
 * setting is on, and stays on armor stands when the setting is off. The helpers read the
 * DecentHolograms hologram map by reflection, so the test never links against that plugin's
 * classes. The first test follows one spawner hologram and one mob hologram from creation through
 * an update, a teleport and removal.
 */
package com.torlavel.spawnerz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;

class DecentHologramsTest extends ServerTestBase {

    /**
     * The DecentHolograms jar is loaded after SpawnerZ is booted but before enablePlugins, so both
     * plugins enable in the same pass.
     */
    private void startWithDecentHolograms(String... config) throws Exception {
        boot(config);
        server.loadPlugin(new File("stubs/decentholograms/target/decentholograms.jar"));
        server.enablePlugins();
    }

    /** The stand-in's holograms by name, read through its own class loader. */
    private Map<?, ?> decentHolograms() throws Exception {
        ClassLoader cl = server.getPluginManager().getPlugin("DecentHolograms").getClass().getClassLoader();
        // getHolograms is static, so invoke gets a null target; the result is cast to a raw map
        // keyed by hologram name.
        return (Map<?, ?>) Class.forName("eu.decentsoftware.holograms.api.DHAPI", true, cl).getMethod("getHolograms").invoke(null);
    }

    private Object hologram(String name) throws Exception { return decentHolograms().get(name); }

    /**
     * Calls a public no-argument getter by name on whatever object the map holds and returns its
     * result unchanged.
     */
    private static Object get(Object hologram, String getter) throws Exception { return hologram.getClass().getMethod(getter).invoke(hologram); }

    @Test
    void hologramsGoThroughDecentHologramsWhenItIsInstalled() throws Exception {
        startWithDecentHolograms();
        String log;
        // Only the first file in the log folder is read; orElseThrow fails the test if the folder
        // is empty.
        try (var logs = Files.list(dir.resolve("plugins/SpawnerZ/logs"))) {
            log = Files.readString(logs.findFirst().orElseThrow());
        }
        assertTrue(log.contains("DecentHolograms API reflection initialized"));
        stackedSpawner("zombie", 0, 0, 1);
        assertEquals(1, decentHolograms().size());
        String name = (String) decentHolograms().keySet().iterator().next();
        assertTrue(name.startsWith("spawnerz-"));
        Object spawnerHolo = hologram(name);
        // A spawner at block 0 64 0 gets its hologram at the block centre, 1.4 above the block:
        // 0.5, 65.4, 0.5.
        assertEquals(new Location(server.getWorld("world"), 0.5, 65.4, 0.5), get(spawnerHolo, "getLocation"));
        assertEquals(List.of("\u00a761 x \u00a7eZombie"), get(spawnerHolo, "getLines"));
        assertFalse(run("list").contains("ARMOR_STAND"));

        run("givespawner Steve zombie 1");
        run("click Steve 0 64 0");
        assertEquals(List.of("\u00a762 x \u00a7eZombie"), get(hologram(name), "getLines"));

        run("spawner 0 64 0");
        Entity mob = console.entities().get(find("ZOMBIE"));
        // The mob's hologram is found as the one key that differs from the spawner hologram's
        // name.
        String mobHolo = decentHolograms().keySet().stream().map(String::valueOf).filter(k -> !k.equals(name)).findFirst().orElseThrow();
        mob.teleport(new Location(mob.getWorld(), 7.5, 64, 3.5));
        server.tick(1);
        // One tick after the teleport to 7.5 64 3.5, the hologram has followed the mob to 2.2
        // above its feet, at Y 66.2.
        assertEquals(new Location(mob.getWorld(), 7.5, 66.2, 3.5), get(hologram(mobHolo), "getLocation"));

        // The first break takes the stack from 2 to 1 and the second removes the spawner, which
        // must delete its hologram without falling back to an armor stand.
        run("break Steve 0 64 0");
        run("break Steve 0 64 0");
        assertNull(hologram(name));
        assertFalse(run("list").contains("ARMOR_STAND"));
    }

    @Test
    void theSettingOffKeepsArmorStands() throws Exception {
        startWithDecentHolograms("decent-holograms-enabled: false");
        stackedSpawner("zombie", 0, 0, 1);
        assertTrue(decentHolograms().isEmpty());
        find("ARMOR_STAND", "\u00a761 x \u00a7eZombie");
        // Firing PluginEnableEvent for DecentHolograms after startup must not switch holograms
        // over while the setting is off.
        server.getPluginManager().callEvent(new org.bukkit.event.server.PluginEnableEvent(server.getPluginManager().getPlugin("DecentHolograms")));
        stackedSpawner("zombie", 5, 5, 1);
        assertTrue(decentHolograms().isEmpty());
    }
}
