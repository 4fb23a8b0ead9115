// Stand-in for Tensura's Battlewill: the base of battlewill (aura) arts.
package io.github.manasmods.tensura.ability.battlewill;

import io.github.manasmods.tensura.ability.TensuraSkill;

public class Battlewill extends TensuraSkill {
}
