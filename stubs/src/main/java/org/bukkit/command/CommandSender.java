// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);
    void sendMessage(String... messages);
    Server getServer();
    String getName();
    Spigot spigot();
    class Spigot {
        public void sendMessage(BaseComponent component) { sendMessage(new BaseComponent[] {component}); }
        public void sendMessage(BaseComponent... components) { throw new UnsupportedOperationException("Not supported yet."); }
    }
}
