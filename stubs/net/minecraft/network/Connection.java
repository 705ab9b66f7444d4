// Stand-in for Minecraft's Connection: in the one integrated game it leads to the one client.
package net.minecraft.network;

public class Connection {
}
