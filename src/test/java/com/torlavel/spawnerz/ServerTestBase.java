package com.torlavel.spawnerz;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/**
 * Starts the server stand-in in a temporary folder, loads SpawnerZ from its plugin.yml (the built
 * classes) and drives it through the stand-in's console verbs.
 */
abstract class ServerTestBase {
    @TempDir
    Path dir;
    Server server;
    Console console;

    /** Starts the server; each given line is written to config.yml first when there is none. */
    void start(String... config) throws Exception {
        boot(config);
        server.enablePlugins();
    }

    /** Makes the server and loads the plugin, not yet enabled. */
    void boot(String... config) throws Exception {
        Path cfg = dir.resolve("plugins/SpawnerZ/config.yml");
        // Config lines are only written when given and no file exists, so restart() keeps whatever
        // config the test wrote itself.
        if (config.length > 0 && !Files.exists(cfg)) {
            Files.createDirectories(cfg.getParent());
            Files.write(cfg, List.of(config));
        }
        server = new Server(dir.toFile());
        console = new Console(server);
        // The plugin is loaded from target/classes, so tests run against the built classes and
        // plugin.yml.
        server.loadPlugin(new File("target/classes"));
    }

    void restart() throws Exception {
        server.stop();
        start();
    }

    @AfterEach
    void stop() {
        // The server is null when a test failed before boot.
        if (server != null) server.stop();
    }

    String run(String line) { return String.join("\n", console.run(line)); }

    String read(String file) throws Exception { return Files.readString(dir.resolve("plugins/SpawnerZ/" + file)); }

    /** Steve (op) stacks a spawner of the type on the grass at X 64 Z up to the count. */
    void stackedSpawner(String type, int x, int z, int count) {
        // Steve joins as op only if absent, so a Steve who joined earlier keeps his own op state.
        if (server.getPlayerExact("Steve") == null) run("join Steve op");
        run("givespawner Steve " + type + " " + count);
        // Clicking the grass at y 63 places the spawner at y 64, and each further click on it adds
        // one: count − 1 clicks.
        run("click Steve " + x + " 63 " + z);
        for (int i = 1; i < count; i++) run("click Steve " + x + " 64 " + z);
    }

    /** The loaded entities of the type that carry a stack. */
    List<Entity> stacked(String type) {
        List<Entity> list = new java.util.ArrayList<>();
        for (Entity e : console.entities().values()) {
            if (e.getType().name().equals(type) && e.hasMetadata("spawnerz.mob.stack")) list.add(e);
        }
        return list;
    }

    /** The stack counts of the type's loaded stacked entities, largest first. */
    List<Integer> stacks(String type) {
        List<Integer> counts = new java.util.ArrayList<>();
        for (Entity e : stacked(type)) counts.add(e.getMetadata("spawnerz.mob.stack").get(0).asInt());
        counts.sort(java.util.Collections.reverseOrder());
        return counts;
    }

    /** The console's name for an entity. */
    static String id(Entity e) { return e.getUniqueId().toString().substring(0, 8); }

    static double maxHealth(Entity e) {
        return ((org.bukkit.entity.LivingEntity) e).getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).getValue();
    }

    /** The console id of the one loaded entity whose list line holds every given text. */
    String find(String... parts) {
        String found = null;
        for (String line : console.run("list")) {
            boolean all = true;
            for (String p : parts) all &= line.contains(p);
            if (!all) continue;
            // Fails on a second match, so the parts must narrow the list to one entity; the id is
            // the first word of the line.
            assertTrue(found == null, "more than one entity matches " + List.of(parts));
            found = line.split(" ")[0];
        }
        assertTrue(found != null, "no entity matches " + List.of(parts));
        return found;
    }
}
