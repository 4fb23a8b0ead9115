// Stand-in for GeckoLib's AnimatableManager: the named animation controllers of one animatable.
package software.bernie.geckolib.animation;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnimatableManager<T> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    public Map<String, AnimationController<T>> getAnimationControllers() { return controllers; }
    public void addController(AnimationController<T> controller) { controllers.put(controller.getName(), controller); }
}
