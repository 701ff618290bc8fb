/*
 * Drives Nonogrammer windows end to end through Swing. Tests fire actions, dispatch synthetic
 * mouse and key events, and read pixels that the board paints into an offscreen image. Dialogs are
 * found by polling for a showing JDialog that holds a JOptionPane, and they are answered through
 * setValue on the event thread. Any action that opens a modal dialog must therefore be started
 * with invokeLater. Preferences are written under a temporary user.home set once before the class.
 * After each test, every Nonogrammer still displayable is closed, so later window searches cannot
 * find it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class NonogrammerTest {

    @BeforeClass
    public static void useTemporaryHome() throws Exception {
        // createTempFile reserves a unique name as a plain file; deleting it and making a
        // directory of that name gives an empty home for anything that reads user.home afterwards.
        File home = File.createTempFile("nonogrammer", "home");
        home.delete();
        home.mkdir();
        System.setProperty("user.home", home.getPath());
    }

    @After
    public void closeWindows() {
        // isDisplayable skips frames that are already disposed, so close() runs only on windows
        // still open.
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++)
            if (frames[i] instanceof Nonogrammer && frames[i].isDisplayable())
                ((Nonogrammer) frames[i]).close();
    }

    @Test
    public void startsWithRandomPuzzle() {
        Nonogrammer n = new Nonogrammer();
        NonogramModel m = n.ui.getNonogramModel();
        assertTrue(n.isShowing());
        // Each black cell counts once in its row clues and once in its column clues, so the two
        // sums must agree.
        int blacks = sum(m.getRowSpec());
        assertEquals(blacks, sum(m.getColumnSpec()));
        // The percentage uses integer division: a 6x5 board with 7 blacks gives 700 / 30 = 23 and
        // the label 6x5(23%).
        assertEquals(m.getWidth() + "x" + m.getHeight() + "(" + blacks * 100 / (m.getWidth() * m.getHeight()) + "%)",
                     n.infolabel.getText());
    }

    @Test
    public void newGameTakesTheChosenSizeAndRemembersIt() throws Exception {
        Nonogrammer n = new Nonogrammer();
        // The action opens a modal dialog, so it is queued on the event thread while this thread
        // polls for the pane.
        later(n.newRandomAction);
        JOptionPane dialog = waitForOptionPane();
        // Entry 1 is the size combo box, whose first choice gives a 3 by 3 board, and entry 3 is
        // the black share, whose index is stored as percentOfBlackOptionIndex.
        Object[] choices = (Object[]) dialog.getMessage();
        ((JComboBox) choices[1]).setSelectedIndex(0);
        ((JComboBox) choices[3]).setSelectedIndex(3);
        answer(dialog, JOptionPane.OK_OPTION);
        assertEquals(3, n.ui.getNonogramModel().getWidth());
        assertEquals(3, n.ui.getNonogramModel().getHeight());
        assertEquals(3, Nonogrammer.prefs.getInt("percentOfBlackOptionIndex", -1));
        // A brand new window that starts 3 wide shows the chosen size was saved and is read again
        // at startup.
        assertEquals(3, new Nonogrammer().ui.getNonogramModel().getWidth());
    }

    @Test
    public void playWithMouseAndKeys() throws Exception {
        Nonogrammer n = open("play");
        final NonogramModel m = n.ui.getNonogramModel();
        // Row 0 of FIELD is black, black, white, white, black: a left click and the 'a' key must
        // give black, and a right click and a ctrl left click must give white, as the loop below
        // checks.
        press(n.ui, 0, 0, InputEvent.BUTTON1_MASK);
        press(n.ui, 2, 0, InputEvent.BUTTON3_MASK);
        press(n.ui, 3, 0, InputEvent.CTRL_MASK | InputEvent.BUTTON1_MASK);
        key(n.ui, 1, 0, 'a');
        key(n.ui, 4, 0, 'a');
        // Every field of row 3 gets the same 's' state, which cannot match its solution of four
        // white and one black.
        for (int x = 0; x < 5; x++)
            key(n.ui, x, 3, 's');
        for (int x = 0; x < 5; x++)
            assertEquals(NonogramTest.state(x, 0), m.getField(x, 0));
        // x = 3 lies in the strip left of the board at the height of a row, where finished row 0
        // must show green and wrong row 3 red; y = 3 above column 0 must show light gray.
        assertEquals(Color.green.getRGB(), pixel(n.ui, 3, centre(n.ui, 0)));
        assertEquals(Color.red.getRGB(), pixel(n.ui, 3, centre(n.ui, 3)));
        assertEquals(Color.lightGray.getRGB(), pixel(n.ui, centre(n.ui, 0), 3));

        // Completing the board brings up the win pane, so the missing fields are set on the event
        // thread; the loop only touches fields that still differ from FIELD.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    for (int y = 0; y < 5; y++)
                        for (int x = 0; x < 5; x++)
                            if (m.getField(x, y) != NonogramTest.state(x, y))
                                m.setField(x, y, NonogramTest.state(x, y));
                }
            });
        JOptionPane result = waitForOptionPane();
        assertEquals("Congratulations, you win!", result.getMessage());
        answer(result, JOptionPane.OK_OPTION);
    }

    @Test
    public void restartEmptiesTheBoard() throws Exception {
        Nonogrammer n = open("restart");
        n.ui.getNonogramModel().setField(0, 0, NonogramModel.BLACK);
        assertEquals(Color.black.getRGB(), pixel(n.ui, centre(n.ui, 0), centre(n.ui, 0)));
        // After restart the field is UNDEF and paints white, where the BLACK field painted black.
        n.restartAction.actionPerformed(null);
        assertEquals(NonogramModel.UNDEF, n.ui.getNonogramModel().getField(0, 0));
        assertEquals(Color.white.getRGB(), pixel(n.ui, centre(n.ui, 0), centre(n.ui, 0)));
    }

    @Test
    public void automaticSolveByItsKeyStroke() throws Exception {
        Nonogrammer n = open("solve");
        final NonogramUI ui = n.ui;
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Ctrl+Shift+S pressed on the board solves it, and the win pane appears as it
                    // does after solving by hand.
                    ui.dispatchEvent(new KeyEvent(ui, KeyEvent.KEY_PRESSED, 0,
                                                  InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK,
                                                  KeyEvent.VK_S, KeyEvent.CHAR_UNDEFINED));
                }
            });
        JOptionPane result = waitForOptionPane();
        assertEquals("Congratulations, you win!", result.getMessage());
        answer(result, JOptionPane.OK_OPTION);
        // The solved board must equal FIELD cell by cell.
        for (int y = 0; y < 5; y++)
            for (int x = 0; x < 5; x++)
                assertEquals(NonogramTest.state(x, y), ui.getNonogramModel().getField(x, y));
    }

    @Test
    public void cloneOpensACopyOfTheGameSoFar() throws Exception {
        Nonogrammer n = open("game");
        NonogramModel m = n.ui.getNonogramModel();
        m.setField(0, 0, NonogramModel.BLACK);
        n.cloneAction.actionPerformed(null);
        // The clone of the window labelled game is expected to show game.1 in its info label.
        NonogramModel copy = waitForWindow("game.1", null).ui.getNonogramModel();
        assertSamePuzzle(m, copy);
        // Changing the copy leaves the original field UNDEF, so the two models share no board
        // state.
        copy.setField(1, 0, NonogramModel.WHITE);
        assertEquals(NonogramModel.UNDEF, m.getField(1, 0));
    }

    @Test
    public void closeAndExitSaveThePreferences() {
        Nonogrammer first = new Nonogrammer();
        Nonogrammer second = new Nonogrammer();
        // Closing one window leaves the other showing; exiting disposes that one too and stores
        // its location, which a fresh Preferences of the same name reads back.
        first.closeAction.actionPerformed(null);
        assertFalse(first.isDisplayable());
        assertTrue(second.isShowing());
        second.setLocation(30, 40);
        second.exitAction.actionPerformed(null);
        assertFalse(second.isDisplayable());
        Preferences saved = new Preferences("Nonogrammer");
        assertEquals(30, saved.getInt("locationX", -1));
        assertEquals(40, saved.getInt("locationY", -1));
    }

    @Test
    public void preferencesFallBackToTheirDefaults() {
        Preferences p = new Preferences("NonogrammerTest");
        // Reading the stored text "big" as an int falls back to the given default 7, just as a key
        // that was never stored returns its default.
        p.setString("size", "big");
        p.save();
        Preferences read = new Preferences("NonogrammerTest");
        assertEquals("big", read.getString("size", null));
        assertEquals(7, read.getInt("size", 7));
        assertEquals(8, read.getInt("missing", 8));
    }

    @Test(timeout = 30000)
    public void sendToLocalhostOpensThePuzzleInANewWindow() throws Exception {
        Nonogrammer sender = open("sent");
        NonogramModel m = sender.ui.getNonogramModel();
        m.setField(0, 0, NonogramModel.BLACK);
        // The connection only succeeds if something already listens on port 9000; it stays open,
        // unused, until the finally block.
        Socket silent = new Socket("localhost", 9000);
        try {
            later(sender.sendAction);
            JOptionPane address = waitForOptionPane();
            // Entries 1 and 3 of the address pane are the text fields for the sender name and the
            // host.
            Object[] fields = (Object[]) address.getMessage();
            ((JTextField) fields[1]).setText("tester");
            ((JTextField) fields[3]).setText("localhost");
            answer(address, JOptionPane.OK_OPTION);
            JOptionPane accept = waitForOptionPane();
            assertTrue(((String) accept.getMessage()).startsWith("Accept nonogram from tester@"));
            answer(accept, JOptionPane.YES_OPTION);
            // The puzzle received must open in a showing window other than the sender, labelled
            // sent, with the same clues and rows, including the black field at (0, 0).
            assertSamePuzzle(m, waitForWindow("sent", sender).ui.getNonogramModel());
        } finally {
            silent.close();
        }
    }

    @Test
    public void helpWindowShowsTheHelpPage() throws Exception {
        Nonogrammer n = new Nonogrammer();
        n.openHelpAction.actionPerformed(null);
        assertTrue(Nonogrammer.helpFrame.isShowing());
        JScrollPane scroll = (JScrollPane) Nonogrammer.helpFrame.getContentPane().getComponent(0);
        JEditorPane page = (JEditorPane) scroll.getViewport().getView();
        // The document may still be empty right after the window opens, so its length is polled up
        // to 50 times at 100 ms, about five seconds.
        for (int i = 0; i < 50 && page.getDocument().getLength() == 0; i++)
            Thread.sleep(100);
        assertTrue(page.getDocument().getText(0, page.getDocument().getLength()).indexOf("Blacken fields") >= 0);
    }

    @Test
    public void aboutDialogHidesWhenItsLogoIsClicked() {
        Nonogrammer n = new Nonogrammer();
        n.aboutAction.actionPerformed(null);
        // The about dialog is the frame's first owned window; content component 0 is the logo
        // button and component 1 the text area.
        JDialog about = (JDialog) n.getOwnedWindows()[0];
        assertEquals("About Nonogrammer", about.getTitle());
        assertTrue(about.isShowing());
        Container c = about.getContentPane();
        assertEquals("Nonogrammer Version 1.3\nExamplesoft easter egg edition",
                     ((JTextArea) c.getComponent(1)).getText());
        ((JButton) c.getComponent(0)).doClick();
        assertFalse(about.isVisible());
    }

    /** A game window showing the puzzle of the Test viewer. */
    static Nonogrammer open(String info) {
        Nonogrammer n = new Nonogrammer();
        // The info string becomes the window's info label, which waitForWindow matches against.
        n.setNonogram(new Nonogram(NonogramTest.FIELD, info));
        return n;
    }

    /**
     * Adds every clue of every line, giving the number of black cells.
     */
    static int sum(int[][] spec) {
        int s = 0;
        for (int i = 0; i < spec.length; i++)
            for (int k = 0; k < spec[i].length; k++)
                s += spec[i][k];
        return s;
    }

    /**
     * Compares both clue sets and then each row's field states, so the models must match in size,
     * solution and progress.
     */
    static void assertSamePuzzle(NonogramModel expected, NonogramModel actual) {
        assertArrayEquals(expected.getRowSpec(), actual.getRowSpec());
        assertArrayEquals(expected.getColumnSpec(), actual.getColumnSpec());
        for (int y = 0; y < expected.getHeight(); y++)
            assertArrayEquals(expected.getRow(y), actual.getRow(y));
    }

    /**
     * Queues the action on the event thread and returns at once, so a modal dialog it opens cannot
     * block the test thread.
     */
    static void later(final Action a) {
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    a.actionPerformed(null);
                }
            });
    }

    /** The option pane that the program shows next, once it is up. */
    static JOptionPane waitForOptionPane() throws Exception {
        // Polls every 100 ms, up to 100 times (about ten seconds), for a showing JDialog whose
        // first content component is a JOptionPane, then fails.
        for (int i = 0; i < 100; i++) {
            Window[] w = Window.getWindows();
            for (int j = 0; j < w.length; j++)
                if (w[j] instanceof JDialog && w[j].isShowing()
                    && ((JDialog) w[j]).getContentPane().getComponent(0) instanceof JOptionPane)
                    return (JOptionPane) ((JDialog) w[j]).getContentPane().getComponent(0);
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog shown");
    }

    /** Answers the pane as its button would, and waits until the program has gone on. */
    static void answer(final JOptionPane pane, final int value) throws Exception {
        // setValue is what a pane button does, which ends the dialog; the second, empty
        // invokeAndWait returns only after events queued ahead of it have run.
        SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    pane.setValue(new Integer(value));
                }
            });
        SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
    }

    /**
     * Polls like waitForOptionPane for a showing Nonogrammer whose info label equals info; other
     * excludes a window, such as the sender, that shows the same label.
     */
    static Nonogrammer waitForWindow(String info, Frame other) throws Exception {
        for (int i = 0; i < 100; i++) {
            Frame[] f = Frame.getFrames();
            for (int j = 0; j < f.length; j++)
                if (f[j] instanceof Nonogrammer && f[j] != other && f[j].isShowing()
                    && info.equals(((Nonogrammer) f[j]).infolabel.getText()))
                    return (Nonogrammer) f[j];
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + info);
    }

    static int centre(NonogramUI ui, int field) throws Exception {
        // fieldSize is private, so it is read by reflection.
        Field fieldSize = NonogramUI.class.getDeclaredField("fieldSize");
        fieldSize.setAccessible(true);
        // Fields start at pixel 9, so with a fieldSize of 20, field 2 centres at 9 + 40 + 10 = 59.
        return 9 + field * fieldSize.getInt(ui) + fieldSize.getInt(ui) / 2;
    }

    static void press(NonogramUI ui, int x, int y, int modifiers) throws Exception {
        // Only BUTTON3_MASK selects the right button; any other modifiers, ctrl with BUTTON1_MASK
        // included, press button 1.
        int button = (modifiers & InputEvent.BUTTON3_MASK) != 0 ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
        ui.dispatchEvent(new MouseEvent(ui, MouseEvent.MOUSE_PRESSED, 0, modifiers,
                                        centre(ui, x), centre(ui, y), 1, false, button));
    }

    static void key(NonogramUI ui, int x, int y, char c) throws Exception {
        // The mouse move puts the pointer over field (x, y) first, so the key that follows acts on
        // that field.
        ui.dispatchEvent(new MouseEvent(ui, MouseEvent.MOUSE_MOVED, 0, 0,
                                        centre(ui, x), centre(ui, y), 0, false));
        // The key goes straight to the first key listener, with the upper-case letter as its key
        // code.
        ui.getKeyListeners()[0].keyPressed(new KeyEvent(ui, KeyEvent.KEY_PRESSED, 0, 0, Character.toUpperCase(c), c));
    }

    static int pixel(NonogramUI ui, int x, int y) {
        // Painting into an image the size of the component lets colours be checked without reading
        // the screen.
        BufferedImage image = new BufferedImage(ui.getWidth(), ui.getHeight(), BufferedImage.TYPE_INT_RGB);
        ui.paint(image.getGraphics());
        return image.getRGB(x, y);
    }
}
