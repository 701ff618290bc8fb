/*
 * Holds a nonogram puzzle: its width and height, the block-length clues for each row and column,
 * and a board of UNDEF, WHITE and BLACK cells. A board can be built from explicit clues
 * (optionally with a starting state), from a solved boolean matrix whose clues are derived by
 * calcSpec, or from a stream in the layout that writeTo produces. setField and clear notify the
 * registered listeners, and setField also reports finished with a correctness flag once no cell is
 * UNDEF. correct, rowStatus and colStatus rebuild clues from the board in the shared
 * rowColumnBuffer and compare them with the stored clues.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class Nonogram implements NonogramModel {
	private int width;
	private int height;
	private int rowSpec[][];   
	private int columnSpec[][];
	private byte board[][];  //[y][x]
	private String info;
	/**
	 * Counts the clones made from this instance; each count is appended to info to name one copy.
	 */
	private int cloneCounter=0;
	private Vector listeners=new Vector();
	/**
	 * Scratch line sized to the longer side and reused by the matrix constructor, correct,
	 * rowStatus and colStatus, so its contents only mean something within one call.
	 */
	private boolean rowColumnBuffer[];
	
	public Nonogram(int width, int height, int[][] rowSpec, int[][] colSpec, String info) {
		this.width=width;
		this.height=height;
		this.board=new byte[height][width];
		for(int x=0;x<width;x++)
			for(int y=0;y<height;y++)
				this.board[y][x]=UNDEF;
		if(rowSpec.length!=height) 
			throw new IllegalArgumentException("Row spec does not match height");
		this.rowSpec=rowSpec;
		if(colSpec.length!=width)
			throw new IllegalArgumentException("Col spec does not match width");
		this.columnSpec=colSpec;
		this.info=info;
		rowColumnBuffer=new boolean[Math.max(width,height)];
	}
 
	/**
	 * After the dimension checks, each cell is copied only if it is UNDEF, WHITE or BLACK; the
	 * clue arrays are kept by reference, not copied.
	 */
	public Nonogram(int width, int height, int[][] rowSpec, int[][] colSpec, byte[][] board, String info) {
		this(width,height,rowSpec,colSpec,info);
		if(board.length!=height)
			throw new IllegalArgumentException("Initial state does not match height");
		for(int y=0;y<height;y++) {	   
			if(board[y].length!=width)
				throw new IllegalArgumentException("Initial state does not match "+width);
			for(int x=0;x<width;x++) {
				if(board[y][x]!=UNDEF && board[y][x]!=BLACK && board[y][x]!=WHITE)
					throw new IllegalArgumentException("Invalid board state at ("+x+","+y+")");
				this.board[y][x]=board[y][x];
			}
		}
	}

	/**
	 * m is indexed [row][column], and every row is read up to m[0].length entries. Any exception
	 * while deriving clues, such as from an empty matrix, is rethrown as RuntimeException. The
	 * board starts all UNDEF.
	 */
	public Nonogram(boolean[][] m, String info) {
		try {
			this.height=m.length;
			this.width=m[0].length;
			rowColumnBuffer=new boolean[Math.max(width,height)];
			//compute column spec
			columnSpec=new int[width][];
			// Each column is copied into the buffer so that calcSpec can scan it as one line.
			boolean buf[]=rowColumnBuffer;
			for(int i=0;i<width;i++) {
				for(int j=0;j<height;j++)
					buf[j]=m[j][i];
				columnSpec[i]=calcSpec(buf,height);
			}
			//compute row spec 
			rowSpec=new int[height][];
			for(int i=0;i<height;i++) 
				rowSpec[i]=calcSpec(m[i],width);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Matrix not valid.");
		}
		
		this.board=new byte[height][width];
		for(int x=0;x<width;x++)
			for(int y=0;y<height;y++)
				this.board[y][x]=UNDEF;

		this.info=info;
	}
	
	/**
	 * Reads the writeTo layout: UTF info, width, height, column clues, row clues, then cell bytes
	 * row by row. Cell bytes are not range-checked, and the stream is closed afterwards.
	 */
	public Nonogram(InputStream is) throws IOException {
		DataInputStream dis=new DataInputStream(is);
		info=dis.readUTF();
		width=dis.readInt();
		height=dis.readInt();
		rowColumnBuffer=new boolean[Math.max(width,height)];
		columnSpec=new int[width][];
		for(int i=0;i<width;i++)
			columnSpec[i]=readIntArray(dis);
		rowSpec=new int[height][];
		for(int i=0;i<height;i++)
			rowSpec[i]=readIntArray(dis);
		this.board=new byte[height][width];
		for(int y=0;y<height;y++)
			for(int x=0;x<width;x++)
				board[y][x]=dis.readByte();
		dis.close();
	}
	
	private static int[] readIntArray(DataInputStream dis) throws IOException {
		int len=dis.readInt();
		int[] a=new int[len];
		for(int i=0;i<len;i++)
			a[i]=dis.readInt();
		return a;
	}
	
	private static void writeIntArray(DataOutputStream dos, int[] a) throws IOException {
		dos.writeInt(a.length);
		for(int i=0;i<a.length;i++)
			dos.writeInt(a[i]);
	}

	/**
	 * Writes columns before rows to match the stream constructor, and leaves the stream open.
	 */
	public void writeTo(OutputStream os) throws IOException {
		DataOutputStream dos=new DataOutputStream(os);
		dos.writeUTF(this.info);
		dos.writeInt(this.width);
		dos.writeInt(this.height);
		for(int i=0;i<width;i++)
			writeIntArray(dos,columnSpec[i]);
		for(int i=0;i<height;i++)
			writeIntArray(dos,rowSpec[i]);
		for(int y=0;y<height;y++)
			for(int x=0;x<width;x++)
				dos.writeByte(board[y][x]);
	}
	
	/**
	 * The copy gets its own board but shares the clue arrays; the first clone of info "p" is named
	 * "p.1", and the second "p.2".
	 */
	public NonogramModel cloneNonogram() {
		cloneCounter++;
		String newInfo=info==null ? null : info+"."+cloneCounter;
		return new Nonogram(width,height,rowSpec,columnSpec,board,newInfo);
	}

	public byte[] getRow(int row) {
		byte[] buf=new byte[this.width];
		for(int i=0;i<this.width;i++) 
			buf[i]=board[row][i];
		return buf;
	}

	public byte[] getColumn(int col) {
		byte[] buf=new byte[this.height];
		for(int i=0;i<this.height;i++) 
			buf[i]=board[i][col];
		return buf;
	}

	public void clear() {
		for(int x=0;x<width;x++)
			for(int y=0;y<height;y++)
				board[y][x]=UNDEF;
		fireBoardChanged();
	}

	public void setField(int x, int y, byte state) {
		// Any other state is ignored, and no listener is notified.
		if(state!=UNDEF && state!=BLACK && state!=WHITE) return;
		board[y][x]=state;
		fireBoardChanged(x,y);
		// Checked on every call, so while the board stays full, each further change fires finished
		// again.
		if(this.finished()) this.fireFinished(this.correct());
	}

	public byte getField(int x, int y) {
		return board[y][x];
	}

	public int[][] getRowSpec() {
		return this.rowSpec;
	}
	public int[][] getColumnSpec() {
		return this.columnSpec;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public String getInfo() {
		return this.info;
	}

	public boolean finished() {
		for(int x=0;x<width;x++)
			for(int y=0;y<height;y++)
				if(board[y][x]==UNDEF)
					return false;
		return true;
	}

	/**
	 * Returns false at the first UNDEF cell. Otherwise it derives the clue of each column, then of
	 * each row, and fails on the first one that differs from the stored clue.
	 */
	public boolean correct() {
		for(int x=0;x<width;x++) { //columns
			boolean[] buf=rowColumnBuffer;
			for(int y=0;y<height;y++) {
				if(board[y][x]==BLACK) {
					buf[y]=true;
				} else if(board[y][x]==WHITE) {
					buf[y]=false;
				} else {
					return false; 
				}
			}
			if(!equals(columnSpec[x],calcSpec(buf,height))) return false;
		}
		for(int y=0;y<height;y++) {
			boolean[] buf=rowColumnBuffer;
			for(int x=0;x<width;x++) {
				if(board[y][x]==BLACK) {
					buf[x]=true;
				} else if(board[y][x]==WHITE) {
					buf[x]=false;
				} else {
					return false;
				}
			}
			if(!equals(rowSpec[y],calcSpec(buf,width))) return false;
		}
		return true;
	}

	/**
	 * Returns -1 if any cell is UNDEF, 0 if the filled line yields its clue, and 1 otherwise.
	 */
	public int rowStatus(int row) {
		for(int x=0;x<width;x++) {
			if(board[row][x]==UNDEF)
				return -1;
			rowColumnBuffer[x]=(board[row][x]==BLACK);
		}
		if(equals(calcSpec(rowColumnBuffer,width),rowSpec[row])) {
			return 0; // ok
		} else {
			return 1; // error
		}
	}

	public int colStatus(int col) {
		for(int y=0;y<height;y++) {
			if(board[y][col]==UNDEF)
			   return -1;
			rowColumnBuffer[y]=(board[y][col]==BLACK);
		}
		if(equals(calcSpec(rowColumnBuffer,height),columnSpec[col]))
			return 0; // ok
		else
			return 1; // error;
	}
	
	private int[] calcSpec(boolean[] a, int n) {
		int[] help=new int[(n+1)/2];
		int state=0; 
		int count=0;
		for(int i=0;i<n;i++) {
			switch(state) {
			case 0: // in white
				if(a[i]) { state=1; help[count]=1; };
				break;
			case 1: // in black
				if(a[i]) { help[count]++; } else { state=0; count++; };
				break;
			default:
				throw new RuntimeException("Illegal state "+state);
			}
		}
		// A run that reaches the last cell is never closed by a white cell, so it is counted here.
		if(state==1) count++;
		int[] res=new int[count];
		for(int i=0;i<count;i++) res[i]=help[i];
		return res;
	}

	/**
	 * Clues match only if they have the same length and the same values in the same order.
	 */
	private boolean equals(int[] x, int[] y) {
		if(x.length!=y.length) return false;
		for(int i=0;i<x.length;i++)
			if(x[i]!=y[i])
				return false;
		return true;
	}

	public void addListener(NonogramModelListener listener) {
		listeners.addElement(listener);
	}

	public void fireBoardChanged() {
		for(int i=0;i<listeners.size();i++)
			((NonogramModelListener)listeners.elementAt(i)).boardChanged();
	}

	public void fireBoardChanged(int x, int y) {
		for(int i=0;i<listeners.size();i++)
			((NonogramModelListener)listeners.elementAt(i)).boardChanged(x,y);
	}

	/**
	 * Listeners are called in the order they were added.
	 */
	public void fireFinished(boolean correct) {
		for(int i=0;i<listeners.size();i++)
			((NonogramModelListener)listeners.elementAt(i)).finished(correct);
	}
	
	/**
	 * Prints the size and both clue lists only; board cells are left out.
	 */
	public String toString() {
		StringBuffer buf=new StringBuffer();
		buf.append("Nonogram ( "+width+" x "+height+"):\n");
		buf.append("RowSpec:\n");
		for(int i=0;i<rowSpec.length;i++) {
			buf.append("  [ ");
			for(int k=0;k<rowSpec[i].length;k++) buf.append(rowSpec[i][k]+" ");
			buf.append("]\n");
		}
		buf.append("ColumnSpec:\n");
		for(int i=0;i<columnSpec.length;i++) {
			buf.append("  [ ");
			for(int k=0;k<columnSpec[i].length;k++) buf.append(columnSpec[i][k]+" ");
			buf.append("]\n");
		}

		return buf.toString();

	}

}
