/*
 * Tests a Nonogram built from the fixed 5x5 grid FIELD. Fields are set one by one while a listener
 * records each finished(ok) call, and row and column status are read after a wrong and then a
 * right last field. The second test checks that the solver does not make a board with a wrong
 * field correct.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.Test;

public class NonogramTest {

    /** The puzzle of the Test viewer. */
    static final boolean[][] FIELD = {
        { true ,  true , false , false ,  true  },
        { false,  true , false , false ,  true  },
        { true ,  true ,  true ,  true ,  true  },
        { false, false , false , false ,  true  },
        { true ,  true ,  true ,  true , false  },
    };

    /**
     * Rows of FIELD are indexed by y, so state(4, 3) reads FIELD[3][4], which is true and gives
     * BLACK.
     */
    static byte state(int x, int y) {
        return FIELD[y][x] ? NonogramModel.BLACK : NonogramModel.WHITE;
    }

    @Test
    public void finishedIsToldOnceTheLastFieldIsSet() {
        Nonogram n = new Nonogram(FIELD, null);
        final Vector results = new Vector();
        n.addListener(new NonogramModelListener() {
                public void boardChanged() {
                }
                public void boardChanged(int x, int y) {
                }
                public void finished(boolean ok) {
                    results.addElement(new Boolean(ok));
                }
            });
        // x + y < 8 skips only (4, 4), the one pair summing to 8, so every other field gets its
        // solved state and no finished call may arrive yet.
        for (int y = 0; y < 5; y++)
            for (int x = 0; x < 5; x++)
                if (x + y < 8)
                    n.setField(x, y, state(x, y));
        assertEquals(0, results.size());
        // FIELD[4][4] is false, so BLACK completes the board wrongly: finished(false) arrives, row
        // 4 and column 4 report status 1, and the matching row 3 reports 0.
        n.setField(4, 4, NonogramModel.BLACK);
        assertEquals(Boolean.FALSE, results.lastElement());
        assertEquals(1, n.rowStatus(4));
        assertEquals(1, n.colStatus(4));
        assertEquals(0, n.rowStatus(3));
        // Replacing the last field with its solved WHITE state yields finished(true) and puts row
        // 4 back to status 0.
        n.setField(4, 4, NonogramModel.WHITE);
        assertEquals(Boolean.TRUE, results.lastElement());
        assertEquals(0, n.rowStatus(4));
    }

    @Test
    public void solverStopsAtAWrongField() {
        Nonogram n = new Nonogram(FIELD, null);
        // FIELD[0][2] is false, so this BLACK contradicts the solution before the solver starts,
        // and the model must still be incorrect after solve().
        n.setField(2, 0, NonogramModel.BLACK);
        new NonogramSolver(n).solve();
        assertFalse(n.correct());
    }
}
