// Stand-in for Minecraft's CommandSourceStack: a console source with a permission level.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final int permissionLevel;

    public CommandSourceStack(final MinecraftServer server, final int permissionLevel) {
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    /** hasPermission */
    public boolean m_6761_(final int level) {
        return permissionLevel >= level;
    }

    /** sendSuccess: the console prints each message on a line of its own. */
    public void m_288197_(final Supplier<Component> message, final boolean broadcastToAdmins) {
        System.out.println(message.get().getString());
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }
}
