// Stand-in for a Minecraft server's console: enables the plugin on the stand-in server and runs one line a tick.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.RayTraceResult;

public class Console {
    private static final String USAGE = "Usage: join|quit NAME, op NAME, perm NAME NODE, /COMMAND, as NAME /COMMAND, "
            + "tab NAME /COMMAND, tp NAME X Y Z [YAW PITCH [WORLD]], setblock X Y Z MATERIAL [WORLD], "
            + "give NAME MATERIAL AMOUNT, inv NAME, view NAME, click NAME SLOT, put NAME SLOT MATERIAL AMOUNT, "
            + "close NAME, use NAME, hit NAME, chat NAME TEXT, entities, world NAME, wait TICKS, restart, stop";

    private final Server server;
    private final PrintStream out;

    public Console(File runFolder, PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        this.server = new Server(out, new File(runFolder, "plugins"));
        server.enablePlugin();
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(new File(args.length > 0 ? args[0] : "run"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && console.run(line)) {
            // one line, then one tick
        }
        console.server.disablePlugin();
    }

    /** Runs one line and one tick; false once the line is "stop". */
    public boolean run(String line) throws ReflectiveOperationException {
        String[] w = line.trim().split(" +");
        boolean going = true;
        try {
            going = execute(line, w);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            out.println(USAGE);
        }
        server.getScheduler().tick();
        return going;
    }

    private boolean execute(String line, String[] w) throws ReflectiveOperationException {
        if (w[0].startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.trim().substring(1));
            return true;
        }
        switch (w[0]) {
            case "join" -> server.player(arity(w, 2)[1]).setOnline(true, new Location(server.getWorld("world"), 0, 64, 0));
            case "quit" -> online(arity(w, 2)[1]).setOnline(false, null);
            case "op" -> server.player(arity(w, 2)[1]).setOp(true);
            case "perm" -> server.player(arity(w, 3)[1]).grant(w[2]);
            case "as", "tab" -> {
                Player player = online(w[1]);
                String command = line.trim().split(" +", 3)[2];
                if (!command.startsWith("/")) {
                    throw new IllegalArgumentException();
                }
                if (w[0].equals("as")) {
                    server.dispatchCommand(player, command.substring(1));
                } else {
                    String raw = line.substring(line.indexOf('/') + 1);
                    out.println("[tab] " + String.join(", ", server.tabComplete(player, raw)));
                }
            }
            case "tp" -> {
                Player player = online(w[1]);
                if (w.length != 5 && w.length != 7 && w.length != 8) {
                    throw new IllegalArgumentException();
                }
                World world = w.length == 8 ? world(w[7]) : player.getWorld();
                float yaw = w.length > 5 ? Float.parseFloat(w[5]) : 0;
                float pitch = w.length > 5 ? Float.parseFloat(w[6]) : 0;
                player.teleport(new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                        Double.parseDouble(w[4]), yaw, pitch));
            }
            case "setblock" -> {
                World world = w.length == 6 ? world(w[5]) : server.getWorld("world");
                Material material = Material.valueOf(arity(w, w.length == 6 ? 6 : 5)[4]);
                world.getBlockAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])).setType(material);
            }
            case "give" -> online(arity(w, 4)[1]).getInventory()
                    .addItem(new ItemStack(Material.valueOf(w[2]), positive(w[3])));
            case "inv" -> print(online(arity(w, 2)[1]).getInventory());
            case "view" -> {
                InventoryView view = view(online(arity(w, 2)[1]));
                out.println("[view] " + view.getTitle());
                print(view.getTopInventory());
            }
            case "click" -> click(online(arity(w, 3)[1]), Integer.parseInt(w[2]));
            case "put" -> put(online(arity(w, 5)[1]), Integer.parseInt(w[2]), Material.valueOf(w[3]), positive(w[4]));
            case "close" -> online(arity(w, 2)[1]).closeInventory();
            case "use" -> use(online(arity(w, 2)[1]));
            case "hit" -> {
                Player player = online(arity(w, 2)[1]);
                Entity target = lookedAt(player);
                if (target == null) {
                    out.println("[hit] nothing");
                } else {
                    // Only fires the event; no damage is dealt and no health changes whatever the
                    // outcome, unlike a real hit.
                    boolean cancelled = server.getPluginManager()
                            .callEvent(new EntityDamageByEntityEvent(player, target)).isCancelled();
                    out.println("[hit] " + target.getType() + (cancelled ? " cancelled" : " not cancelled"));
                }
            }
            case "chat" -> {
                Player player = online(w[1]);
                String text = line.trim().split(" +", 3)[2];
                server.getScheduler().runTaskAsynchronously(null, () -> {
                    if (!server.getPluginManager().callEvent(new AsyncPlayerChatEvent(player, text)).isCancelled()) {
                        // Broadcasts the original text under a fixed format to everyone, so a
                        // listener's changes to the event's message, format or recipients have no
                        // effect, unlike on a Bukkit server.
                        server.broadcastMessage("<" + player.getName() + "> " + text);
                    }
                });
            }
            case "entities" -> server.getWorlds().forEach(world -> world.getEntities().forEach(e -> out.println(
                    "[entity] " + e.getUniqueId() + " " + e.getType() + " " + name(e) + " " + world.getName()
                            + " " + e.getLocation().getBlockX() + " " + e.getLocation().getBlockY() + " "
                            + e.getLocation().getBlockZ() + " " + e.getScoreboardTags())));
            case "world" -> {
                if (server.getWorld(arity(w, 2)[1]) != null) {
                    throw new IllegalArgumentException();
                }
                server.loadWorld(new World(w[1]));
            }
            case "wait" -> {
                int ticks = positive(arity(w, 2)[1]);
                for (int i = 1; i < ticks; i++) {
                    server.getScheduler().tick();
                }
            }
            case "restart" -> server.restart();
            case "stop" -> {
                return false;
            }
            default -> throw new IllegalArgumentException();
        }
        return true;
    }

    private static String[] arity(String[] w, int count) {
        if (w.length != count) {
            throw new IllegalArgumentException();
        }
        return w;
    }

    private static int positive(String number) {
        int value = Integer.parseInt(number);
        if (value <= 0) {
            throw new IllegalArgumentException();
        }
        return value;
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException();
        }
        return player;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException();
        }
        return world;
    }

    private static InventoryView view(Player player) {
        if (player.getOpenInventory() == null) {
            throw new IllegalArgumentException();
        }
        return player.getOpenInventory();
    }

    private static int slot(Player player, int slot) {
        if (slot < 0 || slot >= view(player).getTopInventory().getSize()) {
            throw new IllegalArgumentException();
        }
        return slot;
    }

    private void print(Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                List<String> lore = meta.getLore() == null ? List.of() : meta.getLore();
                server.print("slot", i + " " + item.getType() + " x" + item.getAmount() + " " + meta.getDisplayName()
                        + " " + lore.stream().collect(Collectors.joining(" | ")));
            }
        }
    }

    /** A click takes the slot's item into the player's inventory, unless the click is cancelled. */
    private void click(Player player, int slot) {
        InventoryView view = view(player);
        InventoryClickEvent event = new InventoryClickEvent(view, slot(player, slot));
        ItemStack item = event.getCurrentItem();
        // The item goes straight into the player's inventory, where on a real server a plain click
        // picks it up onto the cursor.
        if (!server.getPluginManager().callEvent(event).isCancelled() && item != null) {
            view.getTopInventory().setItem(slot, null);
            player.getInventory().addItem(item);
        }
    }

    private void put(Player player, int slot, Material material, int amount) {
        Inventory top = view(player).getTopInventory();
        if (top.getItem(slot(player, slot)) != null || !player.getInventory().contains(material, amount)) {
            throw new IllegalArgumentException();
        }
        if (!server.getPluginManager().callEvent(new InventoryClickEvent(view(player), slot)).isCancelled()) {
            player.getInventory().removeItem(new ItemStack(material, amount));
            top.setItem(slot, new ItemStack(material, amount));
        }
    }

    private static String name(Entity entity) {
        String name = ChatColor.stripColor(entity.getCustomName());
        return name == null ? "-" : name.replace("\n", " / ");
    }

    private static Entity lookedAt(Player player) {
        Location eye = player.getEyeLocation();
        RayTraceResult result = player.getWorld().rayTraceEntities(eye, eye.getDirection(), 5, null);
        return result == null ? null : result.getHitEntity();
    }

    private void use(Player player) {
        Entity target = lookedAt(player);
        if (target != null) {
            PlayerInteractEntityEvent event = target instanceof ArmorStand stand
                    ? new PlayerArmorStandManipulateEvent(player, stand) : new PlayerInteractEntityEvent(player, target);
            boolean cancelled = server.getPluginManager().callEvent(event).isCancelled();
            out.println("[use] " + target.getType() + (cancelled ? " cancelled" : " not cancelled"));
            return;
        }
        // Looking at air fires no event here; on a real server a right click into air can fire
        // PlayerInteractEvent with RIGHT_CLICK_AIR when an item is held.
        Block block = player.getTargetBlock(null, 5);
        if (block.getType() == Material.AIR) {
            out.println("[use] nothing");
            return;
        }
        boolean cancelled = server.getPluginManager()
                .callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block)).isCancelled();
        out.println("[use] " + block.getType() + (cancelled ? " cancelled" : " not cancelled"));
    }
}
