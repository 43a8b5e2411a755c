/*
 * Keeps every stored balance in memory, loaded from the balances table at construction, and
 * answers reads from that map alone. Each change updates the map at once and queues an
 * asynchronous upsert of the new value, so readers on the main thread never wait for the database.
 */
package com.yourname.moneysystem.managers;

import com.yourname.moneysystem.MoneySystem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EconomyManager {
    private final MoneySystem plugin;
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    public EconomyManager(MoneySystem plugin) {
        this.plugin = plugin;
        // Balances are read once on enable. Each change is written back off the main thread.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT uuid, balance FROM balances");
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                balances.put(UUID.fromString(rs.getString("uuid")), rs.getDouble("balance"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public double getBalance(UUID uuid) {
        Double balance = balances.get(uuid);
        // A player with no stored balance gets economy.starting-balance, or 100 when that key is
        // absent, and nothing is stored until the first change; for example, a new player who
        // receives 100 ends at 200.
        return balance != null ? balance : plugin.getConfig().getDouble("economy.starting-balance", 100);
    }

    public void addMoney(UUID uuid, double amount) {
        setBalance(uuid, getBalance(uuid) + amount);
    }

    public void removeMoney(UUID uuid, double amount) {
        // Clamped at zero: removing 80 from a balance of 50 leaves 0.
        setBalance(uuid, Math.max(0, getBalance(uuid) - amount));
    }

    public void setBalance(UUID uuid, double amount) {
        balances.put(uuid, amount);
        // The task captures uuid and amount, so it writes exactly the value set by this call.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection conn = plugin.getDatabaseManager().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(
                         "INSERT OR REPLACE INTO balances (uuid, balance) VALUES (?, ?)")) {
                stmt.setString(1, uuid.toString());
                stmt.setDouble(2, amount);
                stmt.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    /** At most limit entries, richest first. */
    public Map<UUID, Double> getTopBalances(int limit) {
        // Only players with a stored balance are ranked; the LinkedHashMap keeps the sorted order
        // for the caller.
        Map<UUID, Double> top = new LinkedHashMap<>();
        balances.entrySet().stream()
                .sorted(Map.Entry.<UUID, Double>comparingByValue().reversed())
                .limit(limit)
                .forEach(entry -> top.put(entry.getKey(), entry.getValue()));
        return top;
    }
}
