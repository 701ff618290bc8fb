/*
 * Runs a Swing nonogram game in which each puzzle window is a Nonogrammer frame. All windows share
 * one Preferences store, one help window and one background thread that accepts puzzles on TCP
 * port 9000. A new frame registers in a static list, builds its menus from Action objects, creates
 * a random puzzle and hands it to setNonogram, which swaps in a fresh NonogramUI. Sending writes
 * the sender's name and then the puzzle to a socket; receive reads them in that same order and,
 * once the user agrees on the Swing thread, opens a new frame for the puzzle. Closing the last
 * frame, or choosing Exit, saves the preferences through exit().
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

public class Nonogrammer extends JFrame {

    private static final String version = "1.3";

    /**
     * Replaced by each setNonogram call and set to null by close().
     */
    NonogramUI ui;
    JMenuBar menubar;
    JLabel infolabel;

    /**
     * Window position taken from the preferences. It stays -1 until setNonogram finds a stored
     * non-negative pair; after that, later puzzles keep the frame where it is.
     */
    private int locationX = -1, locationY = -1;

    /**
     * Every open frame in the process, in creation order. exit() closes them from the end, and
     * close() calls exit() once this list is empty.
     */
    private static List instances = new ArrayList();

    /**
     * Choices for the new-game dialog. The combo box shows each one through Size.toString, e.g. "6
     * x 6", and the preferences store the selected index, not the size.
     */
    private Object[] sizeOptions = new Object[] {
        new Size(3,3),
        new Size(4,4),
        new Size(6,6),
        new Size(8,8),
        new Size(10,10),
        new Size(15,15),
        new Size(20,20),
    };
    
    /**
     * Target share of black cells in percent, also remembered by its index.
     */
    private Object[] percentOfBlackOptions = new Object[] {
        new Integer(40),
        new Integer(50),
        new Integer(60),
        new Integer(70),
    };

    // Set by main(); only then does exit() terminate the JVM
    private static boolean isMainApp;

    /**
     * Created by the first constructor and shared by all frames; written to disk only in exit().
     */
    static Preferences prefs;

    Action newRandomAction = new AbstractAction("New game ...") {
            {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("control N"));
                putValue(SHORT_DESCRIPTION, "Create a new puzzle in this window");
            }

            public void actionPerformed(ActionEvent e) {
                // Stored indexes preselect the combo boxes. With none stored, both default to
                // index 2, i.e. 6 x 6 and 60 %.
                JComboBox sizeSelector = new JComboBox(sizeOptions);
                sizeSelector.setSelectedIndex(prefs.getInt("sizeOptionIndex", 2));
                JComboBox percentOfBlackSelector = new JComboBox(percentOfBlackOptions);
                percentOfBlackSelector.setSelectedIndex(prefs.getInt("percentOfBlackOptionIndex", 2));

                int result = JOptionPane.showConfirmDialog(null, new Object[] {"Board size:", sizeSelector, "Percent of black fields:", percentOfBlackSelector}, "New game", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null);
                Object selectedSize = sizeSelector.getSelectedItem();
                Object selectedPercentOfBlack = percentOfBlackSelector.getSelectedItem();
                // The indexes are written back only after OK, so a cancelled dialog leaves the
                // remembered choices unchanged.
                if ((result == JOptionPane.OK_OPTION) &&
                    (selectedSize instanceof Size) &&
                    (selectedPercentOfBlack instanceof Integer)) {
                    newRandom(((Size) selectedSize).w, 
                              ((Size) selectedSize).h,
                              ((Integer) selectedPercentOfBlack).intValue());
                    prefs.setInt("sizeOptionIndex", sizeSelector.getSelectedIndex());
                    prefs.setInt("percentOfBlackOptionIndex", percentOfBlackSelector.getSelectedIndex());
                }
            }
        };

    Action restartAction = new AbstractAction("Restart game") {
            {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("control R"));
                putValue(SHORT_DESCRIPTION, "Start solving this puzzle from scratch");
            }

            public void actionPerformed(ActionEvent e) {
                ui.restart();
            }
        };

    Action solveAction = new AbstractAction("Automatic solve") {
            {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("control shift S"));
                putValue(SHORT_DESCRIPTION, "Try to automatically solve this puzzle");
            }
            
            public void actionPerformed(ActionEvent e) {
                ui.solve();
            }
        };

    Action cloneAction = new AbstractAction("Clone") {
            {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("control C"));
                putValue(SHORT_DESCRIPTION, "Clone this puzzle window");
            }

            public void actionPerformed(ActionEvent e) {
                // The new frame first builds and shows its own random puzzle, and setNonogram then
                // replaces that with a copy of this one. The 20-pixel offset keeps the copy from
                // covering the original exactly.
                Nonogrammer n2 = new Nonogrammer();
                n2.setNonogram(ui.getNonogramModel().cloneNonogram());
                n2.setLocation(getLocation().x+20, 
                               getLocation().y+20);
            }
        };

    Action closeAction = new AbstractAction("Close") {
            {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("control W"));
                putValue(SHORT_DESCRIPTION, "Close this puzzle window");
            }

            public void actionPerformed(ActionEvent e) {
                close();
            }
        };
    
    Action exitAction = new AbstractAction("Exit") {
            {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("control X"));
            }

            public void actionPerformed(ActionEvent e) {
                exit();
            }
        };

    Action sendAction = new AbstractAction("Send ...") {
            {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("control S"));
                putValue(SHORT_DESCRIPTION, "Send this puzzle to remote Nonogrammer");
            }

            public void actionPerformed(ActionEvent e) {
                final JTextField fromField = 
                    new JTextField(prefs.getString("userName", ""), 16);
                final JTextField hostField = 
                    new JTextField(prefs.getString("remoteHost", ""), 16);
                final JTextField portField = 
                    new JTextField(prefs.getString("remotePort", "9000"), 5);

                if (JOptionPane.showConfirmDialog
                    (null, 
                     new Object[] {"Your name:", fromField,
                                   "Remote host:", hostField,
                                   "Port number:", portField},
                     "Select remote address", 
                     JOptionPane.OK_CANCEL_OPTION, 
                     JOptionPane.PLAIN_MESSAGE, 
                     null) != JOptionPane.OK_OPTION) {
                    return;
                }
                // Connecting and writing happen off the Swing event thread, so a slow or
                // unreachable host does not freeze the window. Any failure, including a
                // non-numeric port, is only printed.
                new Thread() {
                    public void run() {
                        try {
                            Socket s = new Socket(hostField.getText(), 
                                                  Integer.parseInt(portField.getText()));                            
                            OutputStream os = s.getOutputStream();
                            (new DataOutputStream(os)).writeUTF(fromField.getText());
                            ui.getNonogramModel().writeTo(os);
                            // The entered fields are remembered only after the puzzle was written
                            // without an exception.
                            prefs.setString("userName", fromField.getText());
                            prefs.setString("remoteHost", hostField.getText());
                            prefs.setString("remotePort", portField.getText());
                        } catch (Exception e) {
                            System.err.println("Error while sending: " + e);
                        }
                    }
                }.start();
            }
        };

    static JFrame helpFrame;
    Action openHelpAction = new AbstractAction("Help") {
            {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("control H"));
                putValue(SHORT_DESCRIPTION, "Open the Nonogrammer Help window");
            }
            public void actionPerformed(ActionEvent e) {
                // The help frame is built once and shared by all windows, so later calls only show
                // it again. Its geometry is restored from the preferences here and saved back in
                // exit().
                if (helpFrame == null) {
                    helpFrame = new JFrame("Nonogrammer Help");
                    URL url = Nonogrammer.class.getResource("help.html");
                    try {
                        JEditorPane p = new JEditorPane(url);
                        // Setting the document base makes relative links and images inside
                        // help.html resolve against the class's own resource location.
                        p.getDocument().putProperty("Base", Nonogrammer.class.getResource(""));
                        p.setEditable(false);
                        helpFrame.getContentPane().add(new JScrollPane(p));
                        int helpX = prefs.getInt("helpFrameX", 0);
                        int helpY = prefs.getInt("helpFrameY", 0);
                        int helpW = prefs.getInt("helpFrameW", 400);
                        int helpH = prefs.getInt("helpFrameH", 600);
                        helpFrame.setSize(helpW, helpH);
                        helpFrame.setLocation(helpX, helpY);
                    } catch (Exception helpException) {
                        // If the page cannot be loaded, the frame shows the exception text
                        // instead, sized by pack rather than by the stored geometry.
                        JTextArea a = new JTextArea(10, 40);
                        a.append("Nonogrammer help is not available because:\n");
                        a.append(helpException.toString());
                        a.append("\n");
                        helpFrame.getContentPane().add(a);
                        helpFrame.pack();
                    }
                }
                helpFrame.setVisible(true);
            }
        };

    Action aboutAction = new AbstractAction("About Nonogrammer") {
            public void actionPerformed(ActionEvent e) {
                final JDialog d = new JDialog(Nonogrammer.this);
                d.setTitle("About Nonogrammer");
                Container c = d.getContentPane();
                c.setLayout(new BorderLayout());
                JButton logo = new JButton(new ImageIcon(Nonogrammer.class.getResource("images/Logo1.gif")));
                // Clicking the logo hides the dialog.
                logo.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            d.setVisible(false);
                        }
                    });
                c.add(logo, BorderLayout.CENTER);
                JTextArea about = new JTextArea("Nonogrammer Version " + version + "\n" +
                                                "Examplesoft easter egg edition");
                about.setEditable(false);
                about.setAlignmentY(CENTER_ALIGNMENT);
                c.add(about, BorderLayout.SOUTH);
                d.pack();
                d.setLocationRelativeTo(Nonogrammer.this);
                d.setVisible(true);
            }
        };


    public Nonogrammer() {
        super("Nonogrammer");

        // Registered first, so that close() and exit() can find this frame.
        instances.add(this);

        // Only the first frame loads the preferences; later frames reuse the same object.
        if (prefs == null)
            prefs = new Preferences("Nonogrammer");

        Container c = getContentPane();
        c.setLayout(new BorderLayout());

        // The info label must exist before newRandom runs, because setNonogram writes the puzzle's
        // info into it.
        infolabel = new JLabel();
        infolabel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        c.add(infolabel, BorderLayout.SOUTH);
        
        menubar = new JMenuBar();
        JMenu fileMenu = menubar.add(new JMenu("Game"));
        fileMenu.add(newRandomAction);
        fileMenu.addSeparator();
        fileMenu.add(restartAction);
        fileMenu.addSeparator();
        fileMenu.add(cloneAction);
        fileMenu.addSeparator();
        fileMenu.add(closeAction);
        fileMenu.add(exitAction);
        JMenu networkMenu = menubar.add(new JMenu("Network"));
        networkMenu.add(sendAction);
        JMenu helpMenu = menubar.add(new JMenu("Help"));
        helpMenu.add(aboutAction);
        helpMenu.add(openHelpAction);
        setJMenuBar(menubar);

        // The solve action is on no menu. Binding its accelerator in the root pane's
        // WHEN_IN_FOCUSED_WINDOW input map makes Ctrl+Shift+S work while any component of the
        // window has focus.
        getRootPane().getActionMap().put("SOLVE", solveAction);
        KeyStroke k = 
            (KeyStroke) solveAction.getValue(Action.ACCELERATOR_KEY);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(k, "SOLVE");

        // Window-close events go through close(), so the instance list and the exit-on-last-window
        // rule stay consistent.
        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    close();
                }
                public void windowDeactivated(WindowEvent e) {
                }
            });

        // Without stored indexes, the first puzzle is 8 x 8 (index 3) at 60 % black, while the
        // new-game dialog falls back to index 2.
        Size defaultSize = (Size) sizeOptions[prefs.getInt("sizeOptionIndex", 3)];
        int defaultPercentOfBlack = ((Integer) percentOfBlackOptions[prefs.getInt("percentOfBlackOptionIndex", 2)]).intValue();
        newRandom(defaultSize.w, defaultSize.h, defaultPercentOfBlack);

        // Only the first frame starts the listener, since a second ServerSocket on port 9000 in
        // the same process could not bind.
        if (socketListenerThread == null) {
            socketListenerThread = new SocketListenerThread();
            socketListenerThread.start();
        }
    }

    private void makeMenuBar() {
    }

    /**
     * Builds a grid indexed [y][x] in which each cell turns black independently, so the real share
     * only approximates the requested percentage. Values outside 0 to 100 are clamped first.
     */
    public void newRandom(int sizeX, int sizeY, int percentOfBlackFields) {
        boolean field[][];
        if (percentOfBlackFields < 0)
            percentOfBlackFields = 0;
        if (percentOfBlackFields > 100)
            percentOfBlackFields = 100;
        field = new boolean[sizeY][sizeX];
        Random r = new Random();
        // Threshold over the full long range so that about percentOfBlackFields % of values fall below it
        long cut = Long.MIN_VALUE + 184467440737095516L * percentOfBlackFields;
        int blacks = 0;
        for (int y = 0; y < sizeY; y++)
            for (int x = 0; x < sizeX; x++) {
                field[y][x] = r.nextLong() <= cut;
                if (field[y][x])
                    blacks++;
        }
        // The shown percentage is the actual black count with integer division, e.g. 7 black cells
        // on 4x4 give 700 / 16 = 43.
        String info = "" + sizeX + "x" + sizeY + "(" + 
                            blacks * 100 / (sizeX * sizeY) + "%)";
        setNonogram(new Nonogram(field, info));
        setTitle("Nonogrammer");
    }

    /**
     * Shorthand for a puzzle with 60 % black cells.
     */
    public void newRandom(int sizeX, int sizeY) {
        newRandom(sizeX, sizeY, 60);
    }
    
    /**
     * Hides the frame while the components are swapped, then packs to fit the new puzzle size
     * before showing it again.
     */
    public void setNonogram(NonogramModel n) {
        setVisible(false);
        if (ui != null)
            getContentPane().remove(ui);
        ui = new NonogramUI(n);
        getContentPane().add(ui, BorderLayout.CENTER);
        String info = n.getInfo();
        infolabel.setText(info != null ? info : "");
        pack();
        // The stored position is consulted only while none has been applied. Without one, the
        // frame is centred on screen, and this check repeats on later calls.
        if ((locationX < 0) || (locationY < 0)) {
            locationX = prefs.getInt("locationX", -1);
            locationY = prefs.getInt("locationY", -1);
            if ((locationX >= 0) && (locationY >= 0))
                setLocation(locationX, locationY);
            else
                setLocationRelativeTo(null);
        }
        setVisible(true);
    }

    public void exit() {
        // Only the position of the frame on which exit() was called is stored, together with the
        // help-window geometry if help was ever opened.
        prefs.setInt("locationX", getLocation().x);
        prefs.setInt("locationY", getLocation().y);
        if (helpFrame != null) {
            prefs.setInt("helpFrameX", helpFrame.getLocation().x);
            prefs.setInt("helpFrameY", helpFrame.getLocation().y);
            prefs.setInt("helpFrameW", helpFrame.getSize().width);
            prefs.setInt("helpFrameH", helpFrame.getSize().height);
        }
        prefs.save();
        // Runs backwards because close() removes each frame from the list. Closing the last frame
        // calls exit() again from close(), which saves once more and, in the main app, ends the
        // JVM at that point.
        for (int i = instances.size() - 1; i >= 0; i--)
            ((Nonogrammer) instances.get(i)).close();
        // When not started through main, the frames are closed but the JVM keeps running.
        if (isMainApp)
            System.exit(0);
    }

    public void close() {
        ui = null;
        dispose();
        instances.remove(this);
        // Closing the last window takes the same path as Exit, including saving the preferences.
        if (instances.size() == 0)
            exit();
    }


    /**
     * Accepts connections in a loop and hands each socket to its own thread, so a slow sender does
     * not delay later ones. The loop blocks in accept(), so stop is checked only between
     * connections. Any socket error ends the listener after it is printed.
     */
    static class SocketListenerThread extends Thread {
        boolean stop = false;
        public void run() {
            try {
                final ServerSocket ss = new ServerSocket(9000);
                while (! stop) {
                    final Socket s = ss.accept();
                    new Thread(new Runnable() {
                            public void run() {
                                receive(s);
                            }
                        }).start();
                }
                ss.close();
            } catch (Exception e) {
                System.err.println("Server socket error: " + e);
            }
        }
    }

    private static SocketListenerThread socketListenerThread;

    /**
     * Runs on a per-connection thread. It reads the sender's name and then the puzzle; on any read
     * error it prints the error and returns without asking the user.
     */
    public static void receive(Socket s) {
        Nonogram n = null;
        String fromUser = null;
        try {
            InputStream is = s.getInputStream();
            // DataInputStream does not buffer, so readUTF consumes exactly the name's bytes and
            // Nonogram reads the puzzle from where it stops.
            fromUser = (new DataInputStream(is)).readUTF();
            n = new Nonogram(is);
        } catch (Exception e) {
            System.err.println("Error while receiving nonogram: " + e);
            return;
        }
        // The typed name is shown as name@host, with the host resolved from the peer's address.
        fromUser += "@" + s.getInetAddress().getCanonicalHostName();
        final Nonogram received = n;
        final String from = fromUser;
        // The dialog and the new frame are created on the Swing event thread; a declined puzzle
        // opens no window.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (JOptionPane.showConfirmDialog
                        (null, 
                         "Accept nonogram from " + from + "?", 
                         "Receive?",
                         JOptionPane.YES_NO_OPTION)
                        != JOptionPane.YES_OPTION) {
                        return;
                    }
                    Nonogrammer n2 = new Nonogrammer();
                    n2.setNonogram(received);
                }
            });
    }

    public static void main(String args[]) {
        // Set before the first frame is built, so that closing the last window ends the JVM.
        isMainApp = true;
        new Nonogrammer();
    }

    /**
     * A board size for the combo boxes: w is the column count and h the row count passed to
     * newRandom.
     */
    private class Size {
        int w, h;
        public Size(int w, int h) {
            this.w = w;
            this.h = h;
        }
        public String toString() {
            return "" + w + " x " + h;
        }
    }

}
