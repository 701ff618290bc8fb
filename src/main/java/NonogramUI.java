/*
 * Draws a nonogram board from a NonogramModel and lets the user mark its fields with the mouse and
 * keyboard. On the first paint or size query, layoutCalc sizes the square fields from the font,
 * creates an offscreen image and paints the whole board into it; paintComponent then only copies
 * that image to the screen. As a model listener, the component redraws the whole image on
 * boardChanged(), one field and its status bars on boardChanged(x, y), and shows a result dialog
 * on finished. Mouse motion stores the hovered column and row, which highlight their clue cells
 * and are the field that the 'a' and 's' keys change.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class NonogramUI extends JComponent implements NonogramModelListener {

    private NonogramModel nonogram;
    /**
     * Side length in pixels of each square cell, set by layoutCalc; every cell's top-left corner
     * is at 9 + index*fieldSize on each axis.
     */
    private int fieldSize;
    /**
     * Hovered row and column; -1 means the pointer is not over the grid on that axis.
     */
    private int currentRow = -1;
    private int currentCol = -1;

    private static final Color HIGHLIGHT_COLOR = new Color( 192, 192, 255 );
    private static final Color BACKGROUND_COLOR = Color.lightGray;
    /**
     * Thickness of the status bars drawn in the 9-pixel top and left margins.
     */
    private static final int completeStatusWidth = 4;
    static final int PADX = 5;
    static final int PADY = 5;

    public NonogramUI( NonogramModel nonogram ) {
        this.nonogram = nonogram;
        this.nonogram.addListener( this );

        addMouseListener( new NonogramMouseListener() );
        addMouseMotionListener( new NonogramMouseMotionListener() );
        addKeyListener( new NonogramKeyListener() );
    }

    public NonogramModel getNonogramModel() { return nonogram; }

    /**
     * Works out fieldSize as the larger of the widest clue number plus PADX and the font ascent
     * plus 2*PADY. For example, ascent 12 and a widest clue "12" measuring 14 px give w = 19 and h
     * + PADY = 22, so fieldSize is 22. wHeight counts the most clues in any row, which sets how
     * many clue cells sit right of the grid; wColHeight does the same for the clue cells below it.
     */
    public void layoutCalc( Graphics g ) {
        g.setFont( getFont() );
        FontMetrics fmt = g.getFontMetrics();
        int h = fmt.getAscent() + PADY ;
        int wWidth = 0;
        int wHeight = 0;

        int[][] rowSpec = nonogram.getRowSpec();
        int[][] colSpec = nonogram.getColumnSpec();

        for( int i = 0; i < rowSpec.length; ++i ) {
            for( int k = 0; k < rowSpec[i].length; ++k ) {
                int w = fmt.stringWidth( ""+rowSpec[i][k] ) + PADX ;
                wWidth = Math.max( wWidth, w );
            }
            wHeight = Math.max( wHeight, rowSpec[i].length );
        }

        int wColHeight = 0;
        for( int i = 0; i < colSpec.length; ++i ) {
            for( int k = 0; k < colSpec[i].length; ++k ) {
                int w = fmt.stringWidth( ""+colSpec[i][k] ) + PADX ;
                wWidth = Math.max( wWidth, w );
            }
            wColHeight = Math.max( wColHeight, colSpec[i].length );
        }

        fieldSize = Math.max( wWidth, h + PADY ) ;

        // Width is the 9-pixel margin, the grid, 1 pixel for the last grid line, PADX, the
        // row-clue columns and PADX. With 10 columns, wHeight 3 and fieldSize 22, that is
        // 9+220+1+5+66+5 = 306.
        dim = new Dimension( 9+nonogram.getWidth()*fieldSize + 1 +
                             PADX + wHeight*fieldSize + PADX ,
                             9+nonogram.getHeight()*fieldSize + 1 +
                             PADY + wColHeight*fieldSize + PADY );

        // Component.createImage returns null while the component is not displayable, so this must
        // run after the component is shown.
        boardImage = createImage( dim.width, dim.height );
        boardImageGraphics = boardImage.getGraphics();

        paintBoard();
    }

    /**
     * A null dim means the layout is stale; setFont resets it, and the next paint or
     * getPreferredSize rebuilds the layout and the image.
     */
    private Dimension dim = null;
    private Image boardImage;
    private Graphics boardImageGraphics;

    public void paintComponent( Graphics g ) {
        if( dim == null ) {
            layoutCalc( g );
        } 

        // The whole board is kept in an offscreen image and drawn in one call
        g.drawImage( boardImage, 0, 0, null );
    }

    /**
     * The background fill comes first because it erases everything; fields, clues and status bars
     * are then drawn over it.
     */
    public void paintBoard() {
        Graphics g = boardImageGraphics;
        g.setColor( BACKGROUND_COLOR );
        g.fillRect( 0, 0, boardImage.getWidth(null), boardImage.getHeight(null) );

        for( int j = 0; j < nonogram.getWidth(); ++j ) {
            for( int i = 0; i < nonogram.getHeight(); ++i ) {
                paintField( j, i );
            }
        }

        for( int j = 0; j < nonogram.getWidth(); ++j ) {
            paintColSpec( j );
        }
        
        for( int i = 0; i < nonogram.getHeight(); ++i ) {
            paintRowSpec( i );
        }

        for( int j = 0; j < nonogram.getWidth(); ++j ) {
            paintColStatus( j );
        }
        for( int i = 0; i < nonogram.getHeight(); ++i ) {
            paintRowStatus( i );
        }

    }

    /**
     * WHITE is drawn as a white cell with a 4x4 black dot at its centre, BLACK as a filled cell,
     * and any other value as a plain white cell. drawRect covers fieldSize+1 pixels, so
     * neighbouring cells share their border lines.
     */
    private void paintField( int x, int y ) {
        Graphics g = boardImageGraphics;
        int baseX = 9+x*fieldSize;
        int baseY = 9+y*fieldSize;
        switch( nonogram.getField( x, y ) ) {
        case NonogramModel.WHITE:
            g.setColor( Color.white );
            g.fillRect( baseX, baseY, fieldSize, fieldSize );
            g.setColor( Color.black );
            g.fillRect( baseX + fieldSize/2 -2 , baseY + fieldSize/2 -2, 4, 4 );
            g.setColor( Color.gray );
            g.drawRect( baseX, baseY, fieldSize, fieldSize );
            break;
        case NonogramModel.BLACK:
            g.setColor( Color.black );
            g.fillRect( baseX, baseY, fieldSize, fieldSize );
            g.setColor( Color.gray );
            g.drawRect( baseX, baseY, fieldSize, fieldSize );
            break;
        default:
            g.setColor( Color.white );
            g.fillRect( baseX, baseY, fieldSize, fieldSize );
            g.setColor( Color.gray );
            g.drawRect( baseX, baseY, fieldSize, fieldSize );
               
            break;
        }
    }

    /**
     * Clue k of column x goes in the k-th cell row below the grid, shifted down by PADY. Its
     * number is centred horizontally, with the baseline set 2 pixels plus the ascent below the
     * cell's top. The whole clue column takes the highlight colour when x is the hovered column.
     */
    private void paintColSpec( int x ) {
        Graphics g = boardImageGraphics;
        int[] colSpec = nonogram.getColumnSpec()[x];
        for( int k = 0; k < colSpec.length; ++k ) {
            String str = ""+colSpec[k];
            if( x == currentCol ) 
                g.setColor( HIGHLIGHT_COLOR );
            else 
                g.setColor( Color.white );
            g.fillRect( 9+x*fieldSize, 9 + (nonogram.getHeight()+k)*fieldSize + PADY, 
                        fieldSize, fieldSize );
            g.setColor( Color.black );
            g.drawRect( 9+x*fieldSize, 9 + (nonogram.getHeight()+k)*fieldSize + PADY, 
                        fieldSize, fieldSize );
            g.drawString( str, 9+x*fieldSize+fieldSize/2-g.getFontMetrics().stringWidth(str)/2, 
                          9 + (nonogram.getHeight()+k)*fieldSize + PADY + 2 + g.getFontMetrics().getAscent() );
        }
    }
        
    /**
     * Mirrors paintColSpec: clue k of row y goes in the k-th cell column right of the grid,
     * shifted by PADX, and is highlighted when y is the hovered row.
     */
    private void paintRowSpec( int y ) {
        Graphics g = boardImageGraphics;
        int[] rowSpec = nonogram.getRowSpec()[y];
        for( int k = 0; k < rowSpec.length; ++k ) {
            String str = ""+rowSpec[k];
            if( y == currentRow )
                g.setColor( HIGHLIGHT_COLOR );
            else
                g.setColor( Color.white );
            g.fillRect( 9 + (nonogram.getWidth()+k)*fieldSize + PADX, 9+y*fieldSize, 
                        fieldSize, fieldSize );
            g.setColor( Color.black );
            g.drawRect( 9 + (nonogram.getWidth()+k)*fieldSize + PADX, 9+y*fieldSize, 
                        fieldSize, fieldSize );
            g.drawString( str, 9 + (nonogram.getWidth()+k)*fieldSize+PADX+fieldSize/2-g.getFontMetrics().stringWidth(str)/2, 
                           9+y*fieldSize + 2 + g.getFontMetrics().getAscent() );
        }
    }


    /**
     * A status of 0 paints a green bar and 1 a red one; any other value paints the background
     * colour, which erases the bar. The bar spans pixels 2 to 5 of the top margin above the
     * column.
     */
    public void paintColStatus( int x ) {
        Graphics g = boardImageGraphics;
        int baseX = 9+x*fieldSize;
        int baseY = 0;
 
        switch( nonogram.colStatus( x ) ) {
        case 0:
            g.setColor( Color.green );
            break;
        case 1:
            g.setColor( Color.red );
            break;
        default:
            g.setColor( BACKGROUND_COLOR );
            break;
        }
        g.fillRect( baseX+1, baseY+2, fieldSize-2, completeStatusWidth );
    }

    /**
     * Same scheme as paintColStatus, with a vertical bar in the left margin beside the row.
     */
    public void paintRowStatus( int y ) {
        Graphics g = boardImageGraphics;
        int baseX = 0;
        int baseY = 9+y*fieldSize;
 
        switch( nonogram.rowStatus( y ) ) {
        case 0:
            g.setColor( Color.green );
            break;
        case 1:
            g.setColor( Color.red );
            break;
        default:
            g.setColor( BACKGROUND_COLOR );
            break;
        }
        g.fillRect( baseX+2, baseY+1, completeStatusWidth, fieldSize-2 );
    }

    public void restart() {
        nonogram.clear();
    }

    public void solve() {
        new NonogramSolver( nonogram ).solve();
    }

    /**
     * Redraws the whole offscreen image, then asks Swing to copy all of it to the screen.
     */
    public void boardChanged() {
        paintBoard();
        repaint();
    }


    /**
     * Updates only the changed field and the two status bars it can affect in the offscreen image.
     * It then repaints three regions: the cell, the column's strip of the top margin, and the
     * row's strip of the left margin.
     */
    public void boardChanged( int x, int y ) {
        paintField( x, y );
        paintColStatus( x );
        paintRowStatus( y );

        // What is to be repainted?
        int fieldX = 9+x*fieldSize; int fieldY = 9+y*fieldSize;
        repaint( fieldX, fieldY, fieldSize, fieldSize );
        repaint( fieldX, 0, fieldSize, 9 );
        repaint( 0, fieldY, completeStatusWidth, fieldSize+PADY );
    }

    /**
     * Repaints both the previous and the new clue column and row, so that the highlight moves; an
     * index of -1 is skipped. The focus request lets the key listener receive the next 'a' or 's'.
     */
    public void updateCurrentPosition( int x, int y ) {
        if( x != currentCol || y != currentRow ) {
            boolean doRepaint = false;
            int oldCol = currentCol;
            currentCol = x;
            int oldRow = currentRow;
            currentRow = y;
            if( oldCol >= 0 ) { paintColSpec( oldCol ); doRepaint = true; }
            if( currentCol >= 0 ) { paintColSpec( currentCol ); doRepaint = true; }
            if( oldRow >= 0 ) { paintRowSpec( oldRow ); doRepaint = true; }
            if( currentRow >= 0 ) { paintRowSpec( currentRow ); doRepaint = true; }
            if( doRepaint ) repaint();
            
            requestFocusInWindow();
        }
    }

    public void finished( boolean complete ) {
        JOptionPane.showMessageDialog( this, 
                                       complete ? 
                                       "Congratulations, you win!" :
                                       "Sorry, this is not correct", "Result", 
                                       JOptionPane.PLAIN_MESSAGE, null );
    }

    /**
     * Builds the layout lazily from the component's own Graphics, so that a container can size the
     * component before it is painted.
     */
    public Dimension getPreferredSize() { 
        if( dim == null ) layoutCalc( getGraphics() );
        return dim; 
    }

    public Dimension getMinimumSize(Graphics g) {
        return getPreferredSize();
    }

    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    /**
     * Clears dim so that the next paint or size query rebuilds fieldSize and the image with the
     * new font.
     */
    public void setFont( Font f ) {
        super.setFont( f );
        dim = null;
    }

    /**
     * Acts on the hovered field and beeps when none is hovered. 'a' toggles between BLACK and
     * undefined, turning WHITE into BLACK. 's' toggles between WHITE and undefined, turning BLACK
     * into WHITE. Other keys do nothing, and upper case counts as lower case.
     */
    class NonogramKeyListener extends KeyAdapter {
         public void keyPressed( KeyEvent evt ) {
             char key = Character.toLowerCase( evt.getKeyChar() );
             int x = currentCol;
             int y = currentRow;
             if( x < 0 || x >= nonogram.getWidth() || y < 0 || y >= nonogram.getHeight() ) {
                 getToolkit().beep();
                 return;
             }
             
             byte field = nonogram.getField( x, y );
             
             switch( key ) {
             case 'a' :
                 switch( field ) {
                 case NonogramModel.BLACK :
                     nonogram.setField( x, y, NonogramModel.UNDEF );
                     break;
                 case NonogramModel.UNDEF :
                     nonogram.setField( x, y, NonogramModel.BLACK );
                     break;
                 case NonogramModel.WHITE :
                     nonogram.setField( x, y, NonogramModel.BLACK );
                     break;
                 }
                 break;
             case 's' :
                 switch( field ) {
                 case NonogramModel.WHITE :
                     nonogram.setField( x, y, NonogramModel.UNDEF );
                     break;
                 case NonogramModel.UNDEF :
                     nonogram.setField( x, y, NonogramModel.WHITE );
                     break;
                 case NonogramModel.BLACK :
                     nonogram.setField( x, y, NonogramModel.WHITE );
                     break;
                 }
                 break;
             }    
         }
     }
 
    class NonogramMouseMotionListener extends MouseMotionAdapter {
        public void mouseMoved( MouseEvent evt ) {
            // Turns pixels into a cell index by removing the 9-pixel margin (completeStatusWidth +
            // PADX = 4 + 5). For example, with fieldSize 22, x = 85 gives (85 - 9) / 22 = 3.
            int x = (evt.getX()-completeStatusWidth-PADX)/fieldSize;
            int y = (evt.getY()-completeStatusWidth-PADY)/fieldSize;
            if( x < 0 || x >= nonogram.getWidth() ) 
                x = -1;
            if( y < 0 || y >= nonogram.getHeight() )
                y = -1;
            updateCurrentPosition( x, y );
        }
    }

    class NonogramMouseListener extends MouseAdapter {
        public void mousePressed( MouseEvent evt ) {
            int x = (evt.getX()-completeStatusWidth-PADX)/fieldSize;
            int y = (evt.getY()-completeStatusWidth-PADY)/fieldSize;
            
            if( x < 0 || x >= nonogram.getWidth() || y < 0 || y >= nonogram.getHeight() ) {
                getToolkit().beep();
                return;
            }
            // A plain click cycles undefined → BLACK → undefined and turns WHITE into BLACK. A
            // clearing click cycles undefined → WHITE → undefined and turns BLACK into WHITE.
            switch( nonogram.getField( x, y ) ) {
            case NonogramModel.UNDEF :
                if( isClear( evt ) )
                    nonogram.setField( x, y, NonogramModel.WHITE );
                else
                    nonogram.setField( x, y, NonogramModel.BLACK );
                break;
            case NonogramModel.WHITE :
                if( isClear( evt ) )
                    nonogram.setField( x, y, NonogramModel.UNDEF );
                else
                    nonogram.setField( x, y, NonogramModel.BLACK );
                break;
            case NonogramModel.BLACK :
                if( isClear( evt ) )
                    nonogram.setField( x, y, NonogramModel.WHITE );
                else
                    nonogram.setField( x, y, NonogramModel.UNDEF );
                break;
            }
        }
        
        // Right button, or Ctrl with the left button, marks a field as empty
        public boolean isClear( MouseEvent evt ) {
            // The whole modifier mask is compared exactly, so holding any other key, such as
            // Shift, turns the press into a normal click.
            return( evt.getModifiers() == InputEvent.BUTTON3_MASK ||
                    evt.getModifiers() == (InputEvent.CTRL_MASK|InputEvent.BUTTON1_MASK) );
        }
        
        /**
         * Leaving the component clears the hover position, which removes the clue highlight and
         * makes later key presses beep.
         */
        public void mouseExited( MouseEvent evt ) {
            updateCurrentPosition( -1, -1 );
        }
    }
}
