// Stand-in for GeckoLib's GeoEntity: an entity animated by GeckoLib, with its cache of animation managers.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;

public interface GeoEntity {
    AnimatableInstanceCache getAnimatableInstanceCache();
}
