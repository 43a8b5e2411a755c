/*
 * Wires the plugin together on enable: it writes the default config files, builds one instance of
 * each manager and utility, and registers the /money command and four event listeners. Every other
 * class reaches the shared managers through this object's getters, so construction order matters.
 * DatabaseManager comes first because EconomyManager loads balances through it while it is being
 * built. A getter called before onEnable has assigned its field returns null. On disable only the
 * ATM holograms are removed.
 */
package com.yourname.moneysystem;

import com.yourname.moneysystem.commands.UnifiedMoneyCommand;
import com.yourname.moneysystem.listeners.ATMListener;
import com.yourname.moneysystem.listeners.EntityDamageListener;
import com.yourname.moneysystem.listeners.VillagerListener;
import com.yourname.moneysystem.listeners.WorldLoadListener;
import com.yourname.moneysystem.managers.DatabaseManager;
import com.yourname.moneysystem.managers.EconomyManager;
import com.yourname.moneysystem.managers.QuestManager;
import com.yourname.moneysystem.managers.ShopManager;
import com.yourname.moneysystem.managers.TransferManager;
import com.yourname.moneysystem.managers.VillagerManager;
import com.yourname.moneysystem.utils.MessageUtil;
import com.yourname.moneysystem.utils.NbtUtil;

import org.bukkit.plugin.java.JavaPlugin;

public class MoneySystem extends JavaPlugin {
    private DatabaseManager databaseManager;
    private EconomyManager economyManager;
    private MessageUtil messageUtil;
    private NbtUtil nbtUtil;
    private ShopManager shopManager;
    private QuestManager questManager;
    private VillagerManager villagerManager;
    private TransferManager transferManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Passing false keeps any messages.yml or shop.yml the server owner has already edited;
        // only missing files are copied from the jar.
        saveResource("messages.yml", false);
        saveResource("shop.yml", false);

        // Must come before EconomyManager, whose constructor opens a connection through
        // getDatabaseManager().
        databaseManager = new DatabaseManager(this);
        economyManager = new EconomyManager(this);
        messageUtil = new MessageUtil(this);
        nbtUtil = new NbtUtil(this);
        shopManager = new ShopManager(this);
        questManager = new QuestManager(this);
        // Both read the managers above in their constructors.
        villagerManager = new VillagerManager(this);
        transferManager = new TransferManager(this);

        UnifiedMoneyCommand moneyCommand = new UnifiedMoneyCommand(this);
        // getCommand returns null for a command not declared in plugin.yml, so money must be
        // declared there; one object handles both execution and tab completion.
        getCommand("money").setExecutor(moneyCommand);
        getCommand("money").setTabCompleter(moneyCommand);

        getServer().getPluginManager().registerEvents(new EntityDamageListener(this), this);
        getServer().getPluginManager().registerEvents(new WorldLoadListener(this), this);
        getServer().getPluginManager().registerEvents(new VillagerListener(this), this);
        getServer().getPluginManager().registerEvents(new ATMListener(this), this);
    }

    @Override
    public void onDisable() {
        // The next enable spawns the holograms again, so none are left behind.
        if (transferManager != null) {
            transferManager.removeAllHolograms();
        }
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public EconomyManager getEconomyManager() {
        return economyManager;
    }

    public MessageUtil getMessageUtil() {
        return messageUtil;
    }

    public NbtUtil getNbtUtil() {
        return nbtUtil;
    }

    public ShopManager getShopManager() {
        return shopManager;
    }

    public QuestManager getQuestManager() {
        return questManager;
    }

    public VillagerManager getVillagerManager() {
        return villagerManager;
    }

    public TransferManager getTransferManager() {
        return transferManager;
    }
}
