package com.torlavel.spawnerz;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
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
        Path cfg = dir.resolve("plugins/SpawnerZ/config.yml");
        if (config.length > 0 && !Files.exists(cfg)) {
            Files.createDirectories(cfg.getParent());
            Files.write(cfg, List.of(config));
        }
        server = new Server(dir.toFile());
        console = new Console(server);
        server.loadPlugin(new File("target/classes"));
        server.enablePlugins();
    }

    void restart() throws Exception {
        server.stop();
        start();
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    String run(String line) { return String.join("\n", console.run(line)); }

    String read(String file) throws Exception { return Files.readString(dir.resolve("plugins/SpawnerZ/" + file)); }

    /** The console id of the one loaded entity whose list line holds every given text. */
    String find(String... parts) {
        String found = null;
        for (String line : console.run("list")) {
            boolean all = true;
            for (String p : parts) all &= line.contains(p);
            if (!all) continue;
            assertTrue(found == null, "more than one entity matches " + List.of(parts));
            found = line.split(" ")[0];
        }
        assertTrue(found != null, "no entity matches " + List.of(parts));
        return found;
    }
}
