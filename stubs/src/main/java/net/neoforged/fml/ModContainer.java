// Stand-in for NeoForge's FML, which no registry serves: a loaded mod and its own event bus.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;

public record ModContainer(String modId, IEventBus eventBus) {
}
