/*
 * Checks that after start() the SpawnerZ plugin is enabled, its config.yml holds max-stack: 20, a
 * logs-*.yml file in its logs folder opens with the session header, and a bare givespawner answers
 * with the red usage line.
 */
package com.torlavel.spawnerz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class StartTest extends ServerTestBase {

    @Test
    void enablesWithDefaultsAndWritesItsFilesOnDisable() throws Exception {
        start();
        assertTrue(server.getPluginManager().getPlugin("SpawnerZ").isEnabled());
        assertTrue(read("config.yml").contains("max-stack: 20"));
        try (Stream<java.nio.file.Path> logs = Files.list(dir.resolve("plugins/SpawnerZ/logs"))) {
            String log = Files.readString(logs.filter(p -> p.getFileName().toString().matches("logs-.*\\.yml")).findFirst().orElseThrow());
            assertTrue(log.startsWith("# SpawnerZ log session started"));
        }
        assertEquals("\u00a7cUsage: /givespawner <player> <spawner-type|all> <amount>", run("givespawner"));
        // Stopping disables the plugins, calling each one's onDisable, before the two stack files
        // are looked for.
        server.stop();
        assertTrue(Files.exists(dir.resolve("plugins/SpawnerZ/stacks.yml")));
        assertTrue(Files.exists(dir.resolve("plugins/SpawnerZ/mobstacks.yml")));
    }
}
