// Stand-in for Minecraft's DataFixTypes: the kind of data a saved file holds (no data fixing is done).
package net.minecraft.util.datafix;

public enum DataFixTypes { LEVEL, PLAYER, SAVED_DATA_COMMAND_STORAGE, SAVED_DATA_MAP_DATA, SAVED_DATA_RAIDS }
