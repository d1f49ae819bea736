/*
 * Reaches private GameCanvas members by reflection on a headless Phone. The first test checks the
 * high-score slot search against a filled table; the second checks the score after a two-step
 * chain played at level 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** The game's high-score slot and its score on a chain step. */
public class GameCanvasTest
{
    @Test
    public void theHighScoreSlotIsTheFirstEntryBelowTheScore() throws Exception
    {
        Phone phone = new Phone();
        // The array returned is the canvas's own table, so copying scores into it changes what
        // hasHighScoreSlot compares against.
        short[] table = (short[]) phone.get("highScores");
        short[] scores = {50, 40, 30, 20, 10};
        System.arraycopy(scores, 0, table, 0, 5);
        Field score = GameCanvas.class.getDeclaredField("score");
        score.setAccessible(true);
        Method slot = GameCanvas.class.getDeclaredMethod("hasHighScoreSlot", new Class[0]);
        slot.setAccessible(true);

        // For 35 the slot is index 2, below 50 and 40. For 30 it is index 3, so a tie goes below
        // the equal entry. For 10, which only ties the last entry, there is no slot and the index
        // is -1.
        score.setInt(phone.canvas, 35);
        assertTrue(((Boolean) slot.invoke(phone.canvas, new Object[0])).booleanValue());
        assertEquals(2, phone.get("highScoreIndex"));
        score.setInt(phone.canvas, 30);
        slot.invoke(phone.canvas, new Object[0]);
        assertEquals(3, phone.get("highScoreIndex"));
        score.setInt(phone.canvas, 10);
        assertFalse(((Boolean) slot.invoke(phone.canvas, new Object[0])).booleanValue());
        assertEquals(-1, phone.get("highScoreIndex"));
    }

    @Test
    public void aChainStepScoresTheCellsAndTheBonusTimesTheLevel() throws Exception
    {
        // The level picker that startLevel opens is let to close first, so the chain plays on a
        // running board.
        Phone phone = Phone.playing();
        phone.startLevel(2);
        phone.pastLevelPicker();
        phone.layChain();
        phone.drop(0, 0, 0);
        phone.settle();
        // Level 2 counts three times: 4 cells, then 4 cells and the bonus of the second step.
        assertEquals(4 * 3 + 4 * 3 + 1 * 3 * 100, phone.score());
    }
}
