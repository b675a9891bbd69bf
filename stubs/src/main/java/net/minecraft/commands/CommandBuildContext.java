// Stand-in for Minecraft, which no registry serves: the registries commands are built against,
// of which the mods use none.
package net.minecraft.commands;

public final class CommandBuildContext {
}
