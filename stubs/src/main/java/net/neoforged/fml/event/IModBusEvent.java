// Stand-in for FML's IModBusEvent: marks events posted on the mod bus (not on NeoForge.EVENT_BUS).
package net.neoforged.fml.event;

public interface IModBusEvent {
}
