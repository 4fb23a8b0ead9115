// Stand-in for Tensura's AspectualMagic: the base of aspectual (element) magic.
package io.github.manasmods.tensura.ability.magic.aspectual;

import io.github.manasmods.tensura.ability.TensuraSkill;

public class AspectualMagic extends TensuraSkill {
}
