/*
 * Runs the simulator's main once, then checks its three report files and its core game pieces: the
 * card tape, hand totals, strategy charts, settlement, play, wagers and sessions. A single
 * @BeforeAll run fills the shared report strings, and every report test reads them. The
 * deterministic tests build decks with tape and hand, so each expected number can be traced by
 * hand. The replay test runs main a second time and needs the files to come out byte-identical.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs main once in the working directory (target/ under Maven) and reads the three files it writes,
 * then checks the rules the jobs rest on.
 */
class DeterministicBlackjackPhase128Test {
    static final String RESULTS = "Phase_1_28_Aggressive_Five_X_Results.txt", SAMPLES = "Phase_1_28_Representative_Sessions.txt", VERIFY = "Phase_1_28_Replay_Verification.txt";
    /**
     * Expected hex output of hash over the results text followed by the samples text. It is also
     * the digest the verification file must quote.
     */
    static final String FINGERPRINT = "bafba0b6aa07ef808a27c92883fa1418a36a7898d74ec37f8e7ff82436cf1944";
    /**
     * Set once in runMain and only read by the tests after that.
     */
    static String results, samples, verification;

    static String read(String name) throws Exception { return Files.readString(Path.of(name), StandardCharsets.UTF_8); }

    @BeforeAll static void runMain() throws Exception {
        // Pre-writing a marker means the verification check only passes if main actually rewrites
        // the file, not if a copy left over from an earlier run is still there.
        Files.writeString(Path.of(VERIFY), "stale");
        DeterministicBlackjackPhase128.main(new String[0]);
        results = read(RESULTS); samples = read(SAMPLES); verification = read(VERIFY);
    }

    @Test void reportHoldsBothCohortsWithEveryMissionAndProfileRow() {
        // Requiring primary > 0 and holdout > primary fixes the order, so the two substrings below
        // split the report into a primary part and a holdout part that runs to the end.
        int primary = results.indexOf("PRIMARY COHORT\n"), holdout = results.indexOf("INDEPENDENT HOLDOUT COHORT\n");
        assertTrue(primary > 0 && holdout > primary);
        for (String cohort : new String[]{results.substring(primary, holdout), results.substring(holdout)}) {
            for (String mission : new String[]{"£100_to_5x", "£1000_to_5x"}) assertTrue(cohort.contains("\nMISSION " + mission + "\n"));
            // Each profile label must start exactly two lines in each cohort that contain " 5x by
            // hand 10 ".
            for (DeterministicBlackjackPhase128.Model m : DeterministicBlackjackPhase128.Model.values())
                assertEquals(2, cohort.lines().filter(l -> l.startsWith(m.label) && l.contains(" 5x by hand 10 ")).count(), m.label);
        }
    }

    @Test void samplesHoldAtMostFourEndedSessionsPerCohortMissionAndProfile() {
        // Only lines containing " | session " are sample rows. Any header lines in the file are
        // ignored.
        var lines = samples.lines().filter(l -> l.contains(" | session ")).toList();
        assertFalse(lines.isEmpty());
        for (String l : lines) {
            // The pattern £1000? matches both £100_to_5x and £1000_to_5x. The outcome must be one
            // of the three ways a session ends.
            assertTrue(l.matches("(PRIMARY|HOLDOUT) \\| £1000?_to_5x \\| .+ \\| (FULL-AGGRESSION 5X SUCCESS|RUIN|100-HAND CAP) \\| peak £.+ \\| end £.+"), l);
            // The key is cohort | mission | profile, i.e. everything before " | session ". The
            // count below caps each such group at four rows.
            String key = l.substring(0, l.indexOf(" | session "));
            assertTrue(lines.stream().filter(x -> x.startsWith(key + " | session ")).count() <= 4, key);
        }
    }

    @Test void replayReproducesTheFingerprintOfResultsPlusSamples() throws Exception {
        assertEquals(FINGERPRINT, DeterministicBlackjackPhase128.hash(results + samples));
        assertTrue(verification.contains("Primary seed: 128001\nHoldout seed: 128101\nEvidence SHA-256: " + FINGERPRINT + "\n"));
        // The second run must reproduce the verification and results files exactly. The samples
        // file is not re-read after this run.
        DeterministicBlackjackPhase128.main(new String[0]);
        assertEquals(verification, read(VERIFY));
        assertEquals(results, read(RESULTS));
    }

    /**
     * Arrays.copyOf zero-pads to TAPE and the fill turns the padding into 2s, so any draw past the
     * listed cards is a 2. Passing more than TAPE cards makes the fill throw.
     */
    static int[] tape(int... cards) { int[] t = Arrays.copyOf(cards, DeterministicBlackjackPhase128.TAPE); Arrays.fill(t, cards.length, t.length, 2); return t; }
    /**
     * Card values are added directly, so 11 stands for an ace.
     */
    static DeterministicBlackjackPhase128.Hand hand(int... cards) { var h = new DeterministicBlackjackPhase128.Hand(); for (int c : cards) h.cards.add(c); return h; }

    @Test void cardTapeIsSeededAndMapsRanksToValues() {
        int[] t = DeterministicBlackjackPhase128.tape(DeterministicBlackjackPhase128.handSeed(128001L, 0, 0, 1));
        assertArrayEquals(t, DeterministicBlackjackPhase128.tape(DeterministicBlackjackPhase128.handSeed(128001L, 0, 0, 1)));
        assertFalse(Arrays.equals(t, DeterministicBlackjackPhase128.tape(DeterministicBlackjackPhase128.handSeed(128001L, 0, 0, 2))));
        // drawValue maps the 13 ranks onto 2..11 with four ranks worth 10. Over 13000 draws that
        // gives about 1000 per value and about 4000 for 10, hence the bounds below.
        int[] count = new int[12]; Random r = new Random(1);
        for (int i = 0; i < 13000; i++) count[DeterministicBlackjackPhase128.drawValue(r)]++;
        assertEquals(0, count[0] + count[1]);
        for (int v = 2; v <= 11; v++) assertTrue(v == 10 ? count[v] > 3700 : count[v] > 850 && count[v] < 1150, "value " + v);
    }

    @Test void handTotalsCountAcesHighUntilBust() {
        // 11+11+9 = 31, so one ace drops to 1, giving 21. In the next line, 11+6+9 = 26 drops to
        // 16.
        assertEquals(21, hand(11, 11, 9).total());
        assertEquals(16, hand(11, 6, 9).total());
        // Soft means an ace is still counted as 11. After adding the 9, the ace in 11,6,9 has
        // dropped to 1, so that hand is hard.
        assertTrue(hand(11, 6).soft());
        assertFalse(hand(11, 6, 9).soft());
        assertFalse(hand(10, 7).soft());
        assertTrue(hand(11, 10).blackjack());
        // Three cards totalling 21 is not a blackjack.
        assertFalse(hand(7, 4, 10).blackjack());
        assertTrue(hand(10, 6, 8).bust());
    }

    @Test void chartsDoubleOnlyOnTheFirstDecision() {
        // The boolean allows doubling. Soft 18 against a 4 doubles when it is allowed and stands
        // when it is not.
        assertEquals(DeterministicBlackjackPhase128.Action.DOUBLE, DeterministicBlackjackPhase128.textbook(hand(11, 7), 4, true));
        assertEquals(DeterministicBlackjackPhase128.Action.STAND, DeterministicBlackjackPhase128.textbook(hand(11, 7), 4, false));
        assertEquals(DeterministicBlackjackPhase128.Action.HIT, DeterministicBlackjackPhase128.textbook(hand(11, 7), 9, true));
        assertEquals(DeterministicBlackjackPhase128.Action.HIT, DeterministicBlackjackPhase128.textbook(hand(6, 5), 11, true));
        assertEquals(DeterministicBlackjackPhase128.Action.STAND, DeterministicBlackjackPhase128.textbook(hand(10, 6), 6, true));
        assertEquals(DeterministicBlackjackPhase128.Action.HIT, DeterministicBlackjackPhase128.textbook(hand(10, 6), 7, true));
        // The arguments are the pair's card value and the dealer upcard. Nines split against an 8
        // but not against a 7.
        assertTrue(DeterministicBlackjackPhase128.textbookSplit(8, 10));
        assertFalse(DeterministicBlackjackPhase128.textbookSplit(10, 6));
        assertTrue(DeterministicBlackjackPhase128.textbookSplit(9, 8));
        assertFalse(DeterministicBlackjackPhase128.textbookSplit(9, 7));
    }

    @Test void settlePaysNaturalsAndLosesPlayerBustsFirst() {
        // With the flag set, a natural pays 3:2 (15 on a 10 stake). With it cleared, it pays 1:1
        // (10).
        assertEquals(15, DeterministicBlackjackPhase128.settle(hand(11, 10), hand(10, 9), 10, true).net);
        assertEquals(10, DeterministicBlackjackPhase128.settle(hand(11, 10), hand(10, 9), 10, false).net);
        assertEquals(-10, DeterministicBlackjackPhase128.settle(hand(7, 4, 10), hand(11, 10), 10, true).net);
        // A player bust loses the stake even though the dealer's 10,6,9 also busts at 25.
        var bust = DeterministicBlackjackPhase128.settle(hand(10, 6, 8), hand(10, 6, 9), 10, true);
        assertEquals(DeterministicBlackjackPhase128.Result.LOSS, bust.r); assertEquals(-10, bust.net);
        var push = DeterministicBlackjackPhase128.settle(hand(10, 8), hand(9, 9), 10, true);
        assertEquals(DeterministicBlackjackPhase128.Result.PUSH, push.r); assertEquals(0, push.net);
    }

    @Test void playSplitsDoublesAndFallsBackToAHit() {
        // 8,8 against a 6 splits; 8,3 doubles to 21 with the last funded stake, 8,10 stands; dealer 6,10,10 busts.
        var split = DeterministicBlackjackPhase128.play(tape(8, 6, 8, 10, 3, 10, 10, 10), 10, 30, DeterministicBlackjackPhase128.Model.TEXTBOOK_ACTION_RESERVE);
        // The stake is 10 per split hand plus a 10 double, 30 in all. The doubled 21 wins 20 and
        // the 18 wins 10, so the net is 30.
        assertEquals(1, split.splits); assertEquals(1, split.doubles); assertEquals(30, split.totalStake); assertEquals(30, split.net); assertEquals(2, split.wins);
        // 5,6 against a 6 on a £15 bankroll cannot fund a £10 double, so it hits to 13 and stands; dealer 6,10,10 busts.
        var unfunded = DeterministicBlackjackPhase128.play(tape(5, 6, 6, 10, 2, 10), 10, 15, DeterministicBlackjackPhase128.Model.TEXTBOOK_ACTION_RESERVE);
        assertEquals(0, unfunded.doubles); assertEquals(10, unfunded.totalStake); assertEquals(10, unfunded.net);
        // Maximum aggression doubles a hard 18 against a 10 and draws a 3; dealer stands on 17.
        var forced = DeterministicBlackjackPhase128.play(tape(10, 10, 8, 7, 3), 10, 100, DeterministicBlackjackPhase128.Model.MAXIMUM_AGGRESSION);
        // The deal is player 10,8 against dealer 10,7. Doubling draws the 3 for 21, which beats 17
        // for twice the stake.
        assertEquals(1, forced.doubles); assertEquals(20, forced.net);
        assertEquals(0, DeterministicBlackjackPhase128.play(tape(10, 10, 8, 7, 3), 10, 100, DeterministicBlackjackPhase128.Model.TEXTBOOK_ACTION_RESERVE).doubles);
    }

    @Test void wagerStakesTowardTheObjectiveOrAQuarter() {
        // With the first three arguments the same, the all-or-objective stake rises with the last
        // argument: 50, then 80, then the whole 100 bankroll.
        assertEquals(50, DeterministicBlackjackPhase128.wager(DeterministicBlackjackPhase128.Model.TEXTBOOK_ALL_OR_OBJECTIVE, 100, 100, 500, 1));
        assertEquals(80, DeterministicBlackjackPhase128.wager(DeterministicBlackjackPhase128.Model.TEXTBOOK_ALL_OR_OBJECTIVE, 100, 100, 500, 5));
        assertEquals(100, DeterministicBlackjackPhase128.wager(DeterministicBlackjackPhase128.Model.TEXTBOOK_ALL_OR_OBJECTIVE, 100, 100, 500, 8));
        // The action-reserve profile stakes a quarter, 25 of 100.
        assertEquals(25, DeterministicBlackjackPhase128.wager(DeterministicBlackjackPhase128.Model.TEXTBOOK_ACTION_RESERVE, 100, 100, 500, 1));
        assertEquals(5, DeterministicBlackjackPhase128.wager(DeterministicBlackjackPhase128.Model.MAXIMUM_AGGRESSION, 450, 100, 500, 1));
        // An empty bankroll stakes nothing.
        assertEquals(0, DeterministicBlackjackPhase128.wager(DeterministicBlackjackPhase128.Model.MAXIMUM_AGGRESSION, 0, 100, 500, 1));
    }

    @Test void sessionsStopAtTargetTenHandsRuinOrCap() {
        for (int s = 0; s < 40; s++) for (DeterministicBlackjackPhase128.Model m : DeterministicBlackjackPhase128.Model.values()) {
            var r = DeterministicBlackjackPhase128.runSession(128001L, 0, s, 100, m);
            // Ruin holds exactly when the end bankroll is 0.
            assertEquals(r.ruin, r.end == 0, m + " " + s);
            // The 10-hand profiles never play past hand 10. They stop early only on reaching 500,
            // which is 5x the £100 start, or on ruin.
            if (m != DeterministicBlackjackPhase128.Model.MAXIMUM_AGGRESSION) { assertTrue(r.hands == 10 || r.end >= 500 || r.ruin, m + " " + s); assertTrue(r.hands <= 10); }
            else { assertEquals(1, (r.combinedSuccess ? 1 : 0) + (r.ruin ? 1 : 0) + (r.capped ? 1 : 0), m + " " + s);
                if (r.combinedSuccess) assertTrue(r.hands >= 10 && r.fullSet && r.end >= 500); if (r.capped) assertEquals(100, r.hands); }
        }
        var past10 = DeterministicBlackjackPhase128.runSession(128001L, 0, 0, 100, DeterministicBlackjackPhase128.Model.MAXIMUM_AGGRESSION);
        // This session only reaches the target at hand 45 and stops there, well past hand 10.
        assertTrue(past10.combinedSuccess); assertEquals(45, past10.hands); assertEquals(45, past10.firstTargetHand);
        var target = DeterministicBlackjackPhase128.runSession(128001L, 0, 4, 100, DeterministicBlackjackPhase128.Model.TEXTBOOK_ALL_OR_OBJECTIVE);
        // This session reaches 500 within the first 10 hands and stops at hand 4.
        assertTrue(target.targetBy10); assertEquals(4, target.hands);
    }
}
