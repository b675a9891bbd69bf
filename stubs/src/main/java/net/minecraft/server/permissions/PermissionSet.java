// Stand-in for Minecraft, which no registry serves: what a command source is allowed.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    boolean hasPermission(Permission permission);
}
