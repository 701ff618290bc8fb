/*
 * Captures what Test.main prints by swapping System.out, restoring it in finally even if main
 * throws. It then checks the opening of the printed 5 x 5 puzzle, and finds and disposes a showing
 * frame titled Nonogram.
 */
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class TestMainTest {

    @org.junit.Test
    public void printsAndShowsTheFixedPuzzle() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // These row clues are those of the first three rows of NonogramTest.FIELD: 2 1, 1 1 and 5.
        assertTrue(printed.toString().startsWith("Nonogram ( 5 x 5):\nRowSpec:\n  [ 2 1 ]\n  [ 1 1 ]\n  [ 5 ]\n"));
        Frame[] frames = Frame.getFrames();
        boolean shown = false;
        for (int i = 0; i < frames.length; i++)
            if ("Nonogram".equals(frames[i].getTitle()) && frames[i].isShowing()) {
                shown = true;
                frames[i].dispose();
            }
        assertTrue(shown);
    }
}
