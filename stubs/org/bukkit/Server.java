// Stand-in for a Minecraft server: its worlds, players, scheduler, events, commands and the one plugin.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PrintStream out;
    private final File pluginsFolder;
    private final Thread mainThread = Thread.currentThread();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private PluginDescriptionFile description;
    private JavaPlugin plugin;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("CONSOLE", message);
        }

        @Override
        public boolean hasPermission(String node) {
            // Grants every node in this stub; in Bukkit the console, although op, still lacks a
            // permission registered with default false.
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public Server(PrintStream out, File pluginsFolder) {
        this.out = out;
        this.pluginsFolder = pluginsFolder;
        worlds.put("world", new World("world"));
        Bukkit.setServer(this);
    }

    /** Stand-in hook: what is sent to someone, as "[Name] text" without colour codes. */
    public void print(String name, String text) {
        out.println("[" + name + "] " + ChatColor.stripColor(text));
    }

    /** Stand-in hook: loads the plugin named by plugin.yml on the class path and enables it. */
    public void enablePlugin() throws ReflectiveOperationException {
        description = new PluginDescriptionFile(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        description.getCommands().keySet().forEach(name -> commands.put(name, new PluginCommand(name)));
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        plugin.onEnable();
    }

    /** Stand-in hook: disables the plugin, whose tasks, listeners and entity metadata go with it. */
    public void disablePlugin() {
        plugin.onDisable();
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
        worlds.values().forEach(world -> world.getEntities().forEach(Entity::clearMetadata));
        commands.clear();
    }

    /** Stand-in hook: a new plugin instance on the same worlds; the extra worlds load again after it. */
    public void restart() throws ReflectiveOperationException {
        disablePlugin();
        List<World> extra = worlds.values().stream().filter(world -> !world.getName().equals("world")).toList();
        extra.forEach(world -> worlds.remove(world.getName()));
        enablePlugin();
        extra.forEach(this::loadWorld);
    }

    /** Stand-in hook: another plugin loads a world. */
    public void loadWorld(World world) {
        worlds.put(world.getName(), world);
        pluginManager.callEvent(new WorldLoadEvent(world));
    }

    public boolean isDefaultPermission(String node) {
        Map<String, Object> permission = description.getPermissions().get(node);
        return permission != null && Boolean.TRUE.equals(permission.get("default"));
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    /** Stand-in hook: the player of that name, made on first use. */
    public Player player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(this, name, Player.uuidOf(name)));
    }

    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    public List<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null ? player : new Player(this, name, Player.uuidOf(name));
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst()
                .orElseGet(() -> new Player(this, null, uuid));
    }

    public void broadcastMessage(String message) {
        getOnlinePlayers().forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
    }

    public Inventory createInventory(Object owner, int size, String title) {
        // The owner is dropped in this stub, while an inventory from Bukkit's createInventory
        // returns that owner from getHolder.
        return new Inventory(size, title);
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            e.printStackTrace();
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** Stand-in hook: the completions for a command line; a trailing space starts an empty argument. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
