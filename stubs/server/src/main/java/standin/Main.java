// Stand-in for the Minecraft server: the start. Loads the plugin jars named on the command line from
// their plugin.yml (data folders under plugins/ in the working folder), enables them, then ticks 20
// times a second on the main thread and runs each console line between ticks; "stop", or the end
// of input, disables the plugins and exits.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;

public final class Main {
    private Main() { }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        Console console = new Console(server);
        for (String jar : args) server.loadPlugin(new File(jar));
        server.enablePlugins();
        server.out("Done. Type a verb or a command; stop to end.");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (java.io.IOException ignored) { }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long next = System.currentTimeMillis();
        while (true) {
            // Lines run as they arrive and hold ticks back while queued; the game handles console
            // commands inside its tick.
            String line = lines.poll(Math.max(0, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line != null) {
                if (line.trim().equals("stop")) break;
                server.out("> " + line);
                console.run(line);
                continue;
            }
            server.tick(1);
            next = System.currentTimeMillis() + 50;
        }
        server.stop();
        server.out("Stopped.");
        System.exit(0);
    }
}
