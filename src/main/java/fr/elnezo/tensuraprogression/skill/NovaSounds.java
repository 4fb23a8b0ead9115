/*
 * Registers five fixed-range sound events through one deferred register; each holder resolves only
 * after SOUNDS has been registered with the mod event bus.
 */
package fr.elnezo.tensuraprogression.skill;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Nova sounds: charge, fire, beam, impact, cinematic. */
public final class NovaSounds
{
	private NovaSounds() {}

	public static final DeferredRegister<SoundEvent> SOUNDS =
			DeferredRegister.create(Registries.SOUND_EVENT, "tensura_progression_addon");

	public static final DeferredHolder<SoundEvent, SoundEvent> CHARGE = register("nova_charge", 48f);
	public static final DeferredHolder<SoundEvent, SoundEvent> FIRE = register("nova_fire", 96f);
	public static final DeferredHolder<SoundEvent, SoundEvent> BEAM = register("nova_beam", 96f);
	/**
	 * At 128 blocks, the impact carries farther than any other Nova sound.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> IMPACT = register("nova_impact", 128f);
	public static final DeferredHolder<SoundEvent, SoundEvent> CINEMATIC = register("cinematic_boom", 96f);

	/**
	 * The same name serves as registry entry name and as the path passed to id(); the supplier
	 * defers creating the event until registration runs.
	 */
	private static DeferredHolder<SoundEvent, SoundEvent> register(String name, float range)
	{
		return SOUNDS.register(name, () -> SoundEvent.createFixedRangeEvent(
				TensuraProgressionAddon.id(name), range));
	}
}
