import java.io.IOException;
import java.io.OutputStream;

/** Model to specify a <i>Nonogram</i> puzzle.
 *  <p>
 *  A <i>Nonogram</i> puzzle flips pixels of an up to b/w image using a given pixel pattern and 
 *  is solved when the image correctly describes the puzzle.
 *  <p>
 *  A NonogramModel consists of the following components:
 *  <ul>
 *     <li> width and height, </li>
 *     <li> a field state for every pixel, </li>
 *     <li> a row specification for every row, </li>
 *     <li> a column specification for every column, as well as </li>
 *     <li> state modification and query methods. </li>
 *  </ul>
 */
public interface NonogramModel {
	/** Field is initially undefined. */
	public static final byte UNDEF=0;
	/** Field is set to a white pixel. */
	public static final byte WHITE=1;
	/** Field is set to a black pixel. */
	public static final byte BLACK=2;

	/**
	 * UNDEF, WHITE and BLACK are written as single bytes by Nonogram.writeTo, so changing their
	 * values changes the stream format.
	 */
	public int getWidth();
	public int getHeight();
	public String getInfo();
	/**
	 * Each inner array lists black run lengths in line order; an empty array means the line has no
	 * black field.
	 */
	public int[][] getRowSpec();
	public int[][] getColumnSpec();
	public byte[] getRow(int r);
	public byte[] getColumn(int c);
	/**
	 * In Nonogram: -1 while any field is UNDEF, 0 when the line matches its spec, 1 otherwise.
	 */
	public int rowStatus(int r);
	public int colStatus(int c);
	public void clear();
	public void setField(int x, int y, byte state);
	public byte getField(int x , int y);
	public void addListener(NonogramModelListener listener);
	/**
	 * Nonogram copies the board but shares the spec arrays with the clone.
	 */
	public NonogramModel cloneNonogram();
	public void writeTo(OutputStream os) throws IOException;
}
