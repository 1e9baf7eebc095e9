// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible {
    boolean isOp();
    void setOp(boolean value);
    boolean isPermissionSet(String name);
    boolean hasPermission(String name);
    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
