// Stand-in for Minecraft's GoalSelector: the prioritized goals of a mob, stored in order (no AI runs them).
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class GoalSelector {
    private final List<WrappedGoal> availableGoals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }
    public void removeGoal(Goal goal) { availableGoals.removeIf(w -> w.goal() == goal); }
    public void removeAllGoals(Predicate<Goal> filter) { availableGoals.removeIf(w -> filter.test(w.goal())); }
    public List<WrappedGoal> getAvailableGoals() { return availableGoals; }
    public void tick() { }
}
