// Stand-in for Minecraft, which no registry serves: a permission that needs a level from 0 to 4.
package net.minecraft.server.permissions;

public record Permission(int level) {
}
