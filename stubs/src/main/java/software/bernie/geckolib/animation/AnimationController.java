// Stand-in for GeckoLib's AnimationController: a named controller with triggerable animations; remembers the one triggered.
package software.bernie.geckolib.animation;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class AnimationController<T> {
    private final String name;
    private final Set<String> triggerableAnimations = new LinkedHashSet<>();
    private @Nullable String triggeredAnimation;

    public AnimationController(String name) { this.name = name; }

    public String getName() { return name; }
    public AnimationController<T> triggerableAnim(String animation) { triggerableAnimations.add(animation); return this; }
    public @Nullable String getTriggeredAnimation() { return triggeredAnimation; }

    /** Triggers the animation when this controller has it; returns whether it did. */
    public boolean tryTriggerAnimation(String animation) {
        if (!triggerableAnimations.contains(animation)) return false;
        triggeredAnimation = animation;
        return true;
    }
}
