/*
 * Checks the quest rules with fixed millisecond times: the cooldown's remaining seconds, and
 * whether a claim is allowed.
 */
package fr.elnezo.tensuraprogression.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BattlewillQuestRulesTest {

    @Test
    void cooldownRoundsUpAndBlocksTheClaimUntilItEnds() {
        long claimed = 1_000_000L;
        assertEquals(0, BattlewillQuestRules.remainingSeconds(0, claimed));
        // 1 ms left rounds up to a whole second.
        assertEquals(1, BattlewillQuestRules.remainingSeconds(claimed, claimed + BattlewillQuestRules.COOLDOWN_MILLIS - 1));
        // A clock 5 s behind the claim time still reports 1200 s, no more.
        assertEquals(1200, BattlewillQuestRules.remainingSeconds(claimed, claimed - 5_000));
        // 3 of 3 is blocked 60 s after a claim and allowed once the full cooldown has passed. 2 of
        // 3 and 0 of 0 are refused.
        assertFalse(BattlewillQuestRules.canClaim(3, 3, claimed, claimed + 60_000));
        assertTrue(BattlewillQuestRules.canClaim(3, 3, claimed, claimed + BattlewillQuestRules.COOLDOWN_MILLIS));
        assertFalse(BattlewillQuestRules.canClaim(2, 3, 0, claimed));
        assertFalse(BattlewillQuestRules.canClaim(0, 0, 0, claimed));
    }
}
