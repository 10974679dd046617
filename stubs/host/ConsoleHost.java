// Stand-in for the Minecraft server, which can't be had here: a console that loads the plug-in named by
// plugin.yml and runs typed lines as commands. "/cmd args" runs as the console, "NAME /cmd args" as the
// player NAME, and "op NAME" gives NAME every permission.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class ConsoleHost {

    public static void main(String[] args) throws Exception {
        run(new BufferedReader(new InputStreamReader(System.in)).lines(), System.out);
    }

    /** Console output shows no chat colour codes. */
    static void print(PrintStream out, String text) {
        out.println(text.replaceAll("\u00A7.", ""));
    }

    @SuppressWarnings("unchecked")
    public static void run(Stream<String> lines, PrintStream out) throws Exception {
        Map<String, Object> description = new Yaml().load(ConsoleHost.class.getClassLoader().getResourceAsStream("plugin.yml"));
        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) description.get("commands");
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.get("permissions");
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.get("main").toString()).getDeclaredConstructor().newInstance();
        Logger logger = plugin.getLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                print(out, "[" + record.getLevel() + "] " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        plugin.onEnable();

        Set<String> ops = new HashSet<>();
        lines.forEach(line -> {
            String[] parts = line.startsWith("/") ? new String[] {null, line} : line.split(" ", 2);
            if (parts.length < 2) {
                return;
            }
            if ("op".equals(parts[0])) {
                ops.add(parts[1]);
                return;
            }
            CommandSender sender = parts[0] == null ? new Sender("Console", out, null) : new PlayerSender(parts[0], out, ops.contains(parts[0]) ? null : permissions);
            String[] words = parts[1].replaceFirst("^/", "").split(" ");
            String label = words[0].toLowerCase();
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            if (!commands.containsKey(label)) {
                print(out, "Unknown command");
            } else if (!plugin.onCommand(sender, new Command(label), label, args)) {
                print(out, commands.get(label).get("usage").toString().replace("<command>", label));
            }
        });
        plugin.onDisable();
    }

    /** Holds every permission, unless given plugin.yml's permissions, of which it holds those that default to true. */
    static class Sender implements CommandSender {
        private final String name;
        private final PrintStream out;
        private final Map<String, Map<String, Object>> permissions;

        Sender(String name, PrintStream out, Map<String, Map<String, Object>> permissions) {
            this.name = name;
            this.out = out;
            this.permissions = permissions;
        }

        public void sendMessage(String message) {
            print(out, message);
        }

        public boolean hasPermission(String permission) {
            // An op here holds every permission, even one whose plugin.yml default is false,
            // unlike Bukkit, where ops get only permissions that default to true or op. A non-op
            // gets only permissions whose default is literally true, so Bukkit's "not op" default,
            // which grants non-ops, is not honoured.
            return permissions == null || permissions.containsKey(permission) && Boolean.TRUE.equals(permissions.get(permission).get("default"));
        }

        public String getName() {
            return name;
        }
    }

    static class PlayerSender extends Sender implements Player {
        PlayerSender(String name, PrintStream out, Map<String, Map<String, Object>> permissions) {
            super(name, out, permissions);
        }
    }
}
