/*
 * Builds a fixed 5x5 Nonogram with no info text, prints it, and shows it in a NonogramUI inside a
 * plain frame for a visual check.
 */
import java.awt.FlowLayout;

import javax.swing.JFrame;

public class Test {

    public static void main(String args[]) {

        boolean[][] field = { 
            { true ,  true , false , false ,  true  },
            { false,  true , false , false ,  true  },
            { true ,  true ,  true ,  true ,  true  },
            { false, false , false , false ,  true  },
            { true ,  true ,  true ,  true , false  },
        };
        Nonogram n = new Nonogram(field, null);

        System.out.println(n);

        JFrame f = new JFrame("Nonogram");
        f.getContentPane().setLayout(new FlowLayout());
        f.getContentPane().add(new NonogramUI(n));
        f.setVisible(true);
        f.pack();
    }


}
