/** A nonogram puzzle solver.
 *  <p>
 *  Is uses a NonogramModel as problem description, sets fields of this model and
 *  changes the result accordingly to solve the puzzle. 
 *  <p>
 *  During solution different intervals of rows and colums are processed iteratively with searching 
 *  booth forward and backward for the next field not in the puzzle image state.
 */
public class NonogramSolver {
	private NonogramModel p;
	private int width;
	private int height;
	private int[][] rowSpec;
	private int[][] columnSpec;
	/**
	 * A true entry marks a line to check again; setting a field marks the crossing line.
	 */
	private boolean[] rowWorkset;
	private boolean[] columnWorkset;
	//first black fields per row and spec block
	private int[][] rowStartColumnIndices; 
	//last black fields per row and spec block
	private int[][] rowEndColumnIndices;
	//first black fields per column and spec block
	private int[][] colStartRowIndices;
	//last black fields per column and spec block
	private int[][] colEndRowIndices;
	
	/** Creates a solver for the provided <i>problem</i>
	 *  description. */
	public NonogramSolver(NonogramModel problem) {
		this.p=problem;
		this.width=p.getWidth();
		this.height=p.getHeight();
		this.rowSpec=p.getRowSpec();
		this.columnSpec=p.getColumnSpec();
	}

	/** Runs the solver on the provided nonogram instance.
	 */
	public void solve() {
		System.err.println(p);
		int x,y;

		// invalidate for check
		rowWorkset=new boolean[height];
		for(y=0;y<height;y++) rowWorkset[y]=true;
		columnWorkset=new boolean[width];
		for(x=0;x<width;x++) columnWorkset[x]=true;

		// Starts begin at the far end and ends at 0, so the min and max updates can only narrow
		// them. The arrays persist across passes.
		rowStartColumnIndices=new int[height][];
		rowEndColumnIndices=new int[height][];
		for(y=0;y<height;y++) {
			rowStartColumnIndices[y]=new int[rowSpec[y].length];
			for(int k=0;k<rowStartColumnIndices[y].length;k++) 
				rowStartColumnIndices[y][k]=width-1;
			rowEndColumnIndices[y]=new int[rowSpec[y].length];
		}
		colStartRowIndices=new int[width][];
		colEndRowIndices=new int[width][];
		for(x=0;x<width;x++) {
			colStartRowIndices[x]=new int[columnSpec[x].length];
			for(int k=0;k<colStartRowIndices[x].length;k++)
				colStartRowIndices[x][k]=height-1;
			colEndRowIndices[x]=new int[columnSpec[x].length];
		}
		//loop
		boolean loop=true;
		// Repeats until a full pass over rows and columns changes nothing. On a contradiction it
		// stops and leaves the fields set so far.
		while(loop) {
			loop=false;

			for(y=0;y<height;y++)
				if(rowWorkset[y]) {
					System.err.println("** Row "+y);
					try {
						loop |= solveRow(y);
					} catch(NonogramSolverException e) {
						e.printStackTrace();
						return;
					}
					// Every setField notifies listeners; yielding lets other threads run between
					// lines.
					Thread.yield();
				}
			for(x=0;x<width;x++) 
				if(columnWorkset[x]) {
					System.err.println("** Column "+x);
					try {
						loop |= solveColumn(x);
					} catch(NonogramSolverException e) {
						e.printStackTrace();
						return;
					}
					Thread.yield();
				}
		}
	}
	
	private boolean solveRow(int y){
		rowWorkset[y]=false;
		return solveRowOrColumn(y,true);
	}

	private boolean solveColumn(int x){
		columnWorkset[x]=false;
		return solveRowOrColumn(x,false);
	}		

	/**
	 * Places every block as far left, then as far right as the fixed fields allow. Fields covered
	 * by both placements of a block must be black; fields outside every placement must be white.
	 * Example: spec [3] in 5 empty cells gives leftmost end 2 and rightmost start 2, so cell 2
	 * becomes black.
	 */
	private boolean solveRowOrColumn(int i, boolean row){
		int x,y,dx,dy;
		// access specific row or column data
		int[] startIndices;
		int[] endIndices;
		int[] spec;
		if(row) {
			x=0; y=i; dx=1; dy=0;
			startIndices=rowStartColumnIndices[i];
			endIndices=rowEndColumnIndices[i];
			spec=rowSpec[i];
		} else {
			x=i; y=0; dx=0; dy=1;
			startIndices=colStartRowIndices[i];
			endIndices=colEndRowIndices[i];
			spec=columnSpec[i];
		}
		
		// left to right: record first black of each block
		for(int k=0;k<spec.length;k++) { //loop over spec
			int counter=spec[k];
			// A WHITE field restarts the block after it.
			while(x<width && y<height && counter>0) {  // loop over row
				if(p.getField(x,y)==NonogramModel.WHITE) {
					counter=spec[k];
				} else {
					counter--;
					if(k==0 && p.getField(x,y)==NonogramModel.BLACK)
						startIndices[k]=Math.min(startIndices[k],row ? x : y);
				}
				x+=dx; y+=dy;
			}
			if(counter>0)
				throw new NonogramSolverException((row ? "Row" : "Column")+" #"+i+" not solvable (->) .");
			// End of the leftmost placement of block k.
			endIndices[k]=row ? x-1 : y-1;
			//extend the block over directly following black fields
			while(x<width && y<height && p.getField(x,y)==NonogramModel.BLACK) {
				if(k==0) startIndices[k]=Math.min(startIndices[k],row ? x : y);
				endIndices[k]=row ? x : y;
				x+=dx; y+=dy;
			}
			// Skips the one-field gap that must follow a block.
			x+=dx; y+=dy;
		} //next spec

		//test
		for(int k=0;k<spec.length;k++)
			System.err.print("["+startIndices[k]+","+endIndices[k]+"] ");
		System.err.println();

		// right to left: record start of each block
		if(row) 
			x=width-1;
		else
			y=height-1; 
		for(int k=spec.length-1;k>=0;k--) { //loop over spec
			int counter=spec[k];
			// The search never begins after startIndices[k]+spec[k]-1, the block's end if it
			// started at its recorded start.
			if(row) 
				x=Math.min(x,startIndices[k]+spec[k]-1);
			else
			    y=Math.min(y,startIndices[k]+spec[k]-1);
			while(x>=0 && y>=0 && counter>0) {  // loop over row
				if(p.getField(x,y)==NonogramModel.WHITE) {
					counter=spec[k];
				} else {					
					counter--;
					if(k==spec.length-1 && p.getField(x,y)==NonogramModel.BLACK) 
						endIndices[k]=Math.max(endIndices[k],row ? x : y);
				}
				x-=dx; y-=dy;
			}  
			if(counter>0) 
				throw new NonogramSolverException((row ? "Row" : "Column")+" #"+i+" not solvable (<-) .");
			// Start of the rightmost placement of block k.
			if(row) 
				startIndices[k]=x+1;
			else
				startIndices[k]=y+1; 
				
			//extend the block over directly preceding black fields
			while(x>=0 && y>=0 && p.getField(x,y)==NonogramModel.BLACK) {
				if(row)
					startIndices[k]=x;
				else
					startIndices[k]=y;
				x-=dx; y-=dy;
			}	  
			x-=dx; y-=dy;
		}		   

		//test
		for(int k=0;k<spec.length;k++)
			System.err.print("["+startIndices[k]+","+endIndices[k]+"] ");
		System.err.println();		

		// set new fields where neccessary
		boolean change=false;
		
		//all-black
		for(int k=0;k<spec.length;k++) {
			if(row) 
				x=startIndices[k];
			else
				y=startIndices[k];
			// Overlap runs from the rightmost start to the leftmost end; if the end lies before
			// the start, nothing is set.
			for(int i2=endIndices[k]-startIndices[k];i2>=0;i2--) {
				change|=setBlack(x,y,row);
				x+=dx; y+=dy;
			}
		}

		// A line without blocks is all white.
		if(spec.length==0) {
			if(row)
				x=0;
			else
				y=0;
			while(x<width && y<height) {
				change|=setWhite(x,y,row);
			    x+=dx; y+=dy;
			}
			return change;
		}

		//white in front 
		if(row)
			x=0;
		else
			y=0;
		// Fields before the leftmost start of the first block, indices 0 to endIndices[0]-spec[0].
		for(int i2=endIndices[0]-spec[0];i2>=0;i2--) {
			change|=setWhite(x,y,row);
			x+=dx; y+=dy;
		}
		
		//white in between
		for(int k=0;k<spec.length-1;k++) {
			if(row)
				x=startIndices[k]+spec[k];
			else
				y=startIndices[k]+spec[k];
			// From the end of block k's rightmost placement to just before block k+1's leftmost
			// start. Example: right start 1 and length 2 for block k, left end 6 and length 2 for
			// block k+1 make fields 3 and 4 white.
			for(int i2=endIndices[k+1]-spec[k+1]-startIndices[k]-spec[k];i2>=0;i2--) {
				change|=setWhite(x,y,row);
				x+=dx; y+=dy;
			}
		}

		// white at end
		if(row)
			x=startIndices[spec.length-1]+spec[spec.length-1];
		else
			y=startIndices[spec.length-1]+spec[spec.length-1];
		// Fields after the rightmost end of the last block.
		while(x<width && y<height) {
			change|=setWhite(x,y,row);
			x+=dx; y+=dy;
		}

		return change;
	}
	
	/**
	 * Only UNDEF fields change; a BLACK field here is a contradiction. Each change queues the
	 * crossing line for another check.
	 */
	private boolean setWhite(int x, int y, boolean row) {
		if(p.getField(x,y)==NonogramModel.UNDEF) {
			p.setField(x,y,NonogramModel.WHITE);
			if(row) 
				columnWorkset[x]=true;
			else
				rowWorkset[y]=true;
			return true;
		} else if(p.getField(x,y)==NonogramModel.BLACK)
			throw new NonogramSolverException("Field ("+x+", "+y+") "+"redefined to WHITE");
		else
			return false;
	}
	
	/**
	 * Mirror of setWhite; a WHITE field here is a contradiction.
	 */
	private boolean setBlack(int x, int y, boolean row) {
		if(p.getField(x,y)==NonogramModel.UNDEF) {
			p.setField(x,y,NonogramModel.BLACK);
			if(row)
				columnWorkset[x]=true;
			else
				rowWorkset[y]=true;
			return true;
		} else if(p.getField(x,y)==NonogramModel.WHITE)
			throw new NonogramSolverException("Field ("+x+", "+y+") "+"redefined to BLACK");
		else
			return false;
	}
	
	public static void printSequence(byte[] a) {
		for(int i=0;i<a.length;i++) {
			if(a[i]==NonogramModel.UNDEF) System.err.print("_");
			else if(a[i]==NonogramModel.WHITE) System.err.print(".");
			else if(a[i]==NonogramModel.BLACK) System.err.print("*");
		}
		System.err.println();
	}


	/**
	 * Unchecked; solve catches it and stops.
	 */
	public static class NonogramSolverException extends RuntimeException {
		public NonogramSolverException(String txt) {
			super(txt);
		}
	}

}
