/*
 * Builds a piecewise cubic curve through 2D or 3D nodes and maps a position along it to a point.
 * Nodes come from a resource through loadFromResource or go straight to build, which converts them
 * to 8.8 fixed point, pads both ends and measures the sampled length of each segment. setScale
 * must then set the input range, so that pointAt turns a value from 0 to that range into a
 * distance along the total length. pointAt finds the segment by summing segmentLengths, then walks
 * its samples until the distance travelled passes the wanted offset. sample and draw call setScale
 * themselves before sampling.
 */
import javax.microedition.lcdui.Graphics;

// Krzywa kubiczna
public class SplineCurve{
	// size or arrays, see below
	private int dimensions;
	// Nodes in 8.8 fixed point, padded with extra nodes at both ends;
	// the last column of each row holds the node flag
	private int [][] points;
	// Array of each node length in steps
	private int [] segmentLengths;
	// total length
	private int length;
	// Parent object - only for rersources access
	private GameCanvas owner;
	// aktualne wspÃ³Å‚czynniki 
	private int scale;
	/**
	 * lastSegment and lastOffset hold the segment index and cumulative length where the last
	 * pointAt search stopped; lastPosition holds its scaled position, or -1 after construction,
	 * build or loading.
	 */
	private int lastSegment;
	private int lastOffset;
	private int lastPosition;

	// This function calculate slops in the nodes on the points calculating
	private int[] slopes(int[] f_pkt, int[] s_pkt, int distance_in_segments){
		// For each coordinate, returns the difference between the two nodes divided by three times
		// the step count; a zero count is raised to one first so the division cannot fail.
		int[] slopes = new int[dimensions];
		if( distance_in_segments == 0)
			distance_in_segments = 1;
		for (int i = 0; i < dimensions; i++) {
		slopes[i] = (s_pkt[i] - f_pkt[i]) / (3 * distance_in_segments);
		}
		return slopes;
	}
	
	//*****************************************************************************
	// Build the curve from a node list

	//*****************************************************************************
	public boolean build(int[][] pointList, boolean closed, int first_pkt, int last_pkt, int dims){
		
		// Too few dimensions or a null list fail before any state is touched; a span shorter than
		// two nodes fails after reset, which leaves the curve empty.
		if (dims < 2) {
			return false;
		}
		
		if (pointList == null) {
			return false;
		}
		reset();
		length = 0;
		dimensions = dims;

		// count nodes are taken from first_pkt up to but not including last_pkt; each row gives
		// dims coordinates followed by a node flag, and all of them are shifted left by 8 into
		// 8.8.
		int count = last_pkt - first_pkt;
		if (count < 2)
			return false;
		// An open curve gets one padding row at each end, which gives count-1 segments; a closed
		// curve gets the last node in front and the first two behind, which gives count segments
		// including the one back to the start. Five open nodes make seven rows and four segments.
		if (!closed) {
		    points = new int[count + 2][dimensions + 1];
			segmentLengths = new int[count - 1];
		} else {
			points = new int[count + 3][dimensions + 1];
			segmentLengths = new int[count];
		}

		if (!closed) {
			points[0] = new int[dimensions + 1];
			for (int j = 0; j < dimensions + 1; j++)
				points[0][j] = pointList[first_pkt][j]<<8;
		} else {
			points[0] = new int[dimensions + 1];
			for (int j = 0; j < dimensions + 1; j++)
				points[0][j] = pointList[first_pkt + count - 1][j]<<8;
		}

		for (int i = 0; i < count; i++) {
			points[i + 1] = new int[dimensions + 1];
			for (int j = 0; j < dimensions + 1; j++)
		    	points[i + 1][j] = pointList[first_pkt + i][j]<<8;
		}

		if (!closed) {
			points[count + 1] = new int[dimensions + 1];
			for (int j = 0; j < dimensions + 1; j++)
				points[count + 1][j] = pointList[first_pkt + count - 1][j]<<8;
			count += 2;
		} else {
			points[count + 1] = new int[dimensions + 1];
			points[count + 2] = new int[dimensions + 1];
			for (int j = 0; j < dimensions + 1; j++)
		    {
				points[count + 1][j] = pointList[first_pkt][j]    <<8;			
				points[count + 2][j] = pointList[first_pkt + 1][j]<<8;			
			}
			count += 3;
		}

		// After padding, count equals points.length, so i covers rows 1 to points.length-3, one
		// pass for each entry of segmentLengths.
		for (int i = 1; i < count - 2; i++) {
			// A nonzero flag on the start node takes the neighbours before and after the segment
			// for the slopes, which smooths the joint; a zero flag makes coords0 equal coords1 and
			// coords3 equal coords2, so both slopes follow this segment's chord alone.
			final int i0 = (points[i][dimensions] != 0) ? i 
					                                    : (i + 1); 
			final int i3 = (points[i][dimensions] != 0) ? i 
			                                            : (i - 1);
			final int[] coords0 = points[i0 - 1];
			final int[] coords1 = points[i];
			final int[] coords2 = points[i + 1];
			final int[] coords3 = points[i3 + 2];

			// The step count is the Manhattan distance between the nodes in whole units; nodes
			// (0,0) and (3,4) give (1+768+1024)>>8 = 7 steps.
			int new_length = 1;
			for (int j = 0; j < dimensions; j++) {
				new_length += Math.abs(coords2[j] - coords1[j]);
			}
		    int distance_in_segments = new_length>>8;
		    int[] slopes_left    = slopes(coords0, coords2, distance_in_segments);
		    int[] slopes_right = slopes(coords1, coords3, distance_in_segments);
			final int[] left_2 = coords1;
			// right_1 is coords2 moved back along the right slope by the full step count, so the
			// right-hand line reaches coords2 exactly at the last step.
			final int[] right_1 = extrapolate(coords2, slopes_right, distance_in_segments);
			int[] coords = new int[dimensions];
			int[] lastcoords = new int[dimensions];
			new_length = 0;
			for (int j = 0; j < dimensions; j++)
				lastcoords[j] = left_2[j] >>8;
			// Each step blends a line leaving coords1 with slopes_left and a line arriving at
			// coords2 with slopes_right, weighted by steps-ii and ii; the stored length is the
			// summed Manhattan distance between consecutive samples in whole units.
			for (int ii=1; ii<distance_in_segments; ii++) {
				for (int j = 0; j < dimensions; j++) {
					coords[j] = ((slopes_left[j] * ii + left_2[j])
							* (distance_in_segments - ii) + 
							         (slopes_right[j] * ii + right_1[j])
							* ii) / distance_in_segments>>8;
					new_length += Math.abs(coords[j] - lastcoords[j]);
					lastcoords[j] = coords[j];
				}
			}
			segmentLengths[i - 1] = new_length;
			length = length + new_length;
		}
		// The extra unit keeps length at least 1 after a successful build, so setScale does not
		// return early.
		length++;
		lastPosition=-1;
		return true;
	}

	private int[] extrapolate(int[] a, int[] b, int factor) {
		int[] r = new int[dimensions];
		for (int i = 0; i < dimensions; i++)
			r[i] = a[i] - b[i] * factor;

		return r;
	}

	// Index of segment this point lie on
	int findSegment(int p) {
		// Scales p the same way as pointAt, then returns points.length-2 at or past the end, 0 at
		// or before the start, and otherwise the first segment whose cumulative length reaches p.
		p=((p*scale)>>8);
		if (p >= length)
			return points.length - 2;

		if (p <= 0)
			return 0;

		int segment_no = -1;
		int current_offset = 0;
		while (current_offset < p) {
			current_offset += segmentLengths[++segment_no];
		}

		return segment_no;
	}

	/**
	 * Returns the point in 8.8 fixed point; positions outside the curve give the first node,
	 * points[1], or the row at points.length-2.
	 */
	public int[] pointAt(int p) {
		// Calculate standarize position
		p=((p*scale)>>8);
		// if total length pass this value than
		if (p >= length) {
		    int[] r = new int[dimensions];
		    for (int i = 0; i < dimensions; i++)
			r[i] = points[points.length - 2][i];
		    return r;
		}
		if (p <= 0) {
		    int[] r = new int[dimensions];
		    for (int i = 0; i < dimensions; i++)
			r[i] = points[1][i];
		    return r;
		}
		lastPosition=p;
		int c_length = 0;
		int segment_no = -1;
		// c_length is still 0 here, so the search starts from the first segment
		if (c_length != 0) {
			segment_no=lastSegment;
			c_length=lastOffset;
		}
		if (segment_no>=segmentLengths.length)
			segment_no=-1;
		// Adds segment lengths until the total reaches p or the last segment is used; with lengths
		// 40 and 60 and p = 70 it stops on segment 1 with a total of 100, so the position inside
		// it is 70-(100-60) = 30.
		while ((c_length < p) && (segment_no+1 < segmentLengths.length)) {
			c_length += segmentLengths[++segment_no];
		}
		lastSegment=segment_no;
		lastOffset=c_length;
		final int position = (p - (c_length - segmentLengths[segment_no]));
		
		int segment_length = segmentLengths[segment_no];
		c_length = position;

		// calculate index
		final int i0 = (points[segment_no + 1][dimensions] != 0)
			? segment_no
			: (segment_no + 1);
		// Applies the same flag rule as build, with every row index one higher, because segment_no
		// counts from zero while segment rows start at 1.
		final int i3 = (points[segment_no + 1][dimensions] != 0)
			? segment_no
			: (segment_no - 1);
		final int[] coords0 = points[i0];	
		final int[] coords1 = points[segment_no + 1];	
		final int[] coords2 = points[segment_no + 2];
		final int[] coords3 = points[i3 + 3];

		// Here the slopes are spread over the stored segment length rather than over the node
		// distance, and the samples below also span segment_length steps.
		int[] slopes_left = slopes(coords0, coords2, segment_length);
		int[] slopes_right = slopes(coords1, coords3, segment_length);
		final int[] left_2 = coords1;
		final int[] right_1 = extrapolate(coords2, slopes_right, segment_length);
		int[] coords = new int[dimensions];
		int[] result = new int[dimensions];
		int change = 0;
		for (int i = 0; i < dimensions; i++)
			result[i] = left_2[i];

		// The offset inside the segment is shifted into 8.8 so it compares with change, which sums
		// fixed-point Manhattan moves; the result is the last sample reached before change exceeds
		// it. A segment of length 0 or 1 has no samples and returns its start node.
		p=c_length<<8;
		// Sample segment on the scale smaller than 1
		for (int ii=1; ii<segment_length; ii++) {
			for (int i = 0; i < dimensions; i++) {
				coords[i] =
					  ((slopes_left[i] * ii + left_2[i])
									* (segment_length - ii)
							+ (slopes_right[i] * ii + right_1[i]) * ii)
					       / segment_length;
				change += Math.abs(coords[i] - result[i]);

			}
			if (change>p)
				break;
			for (int i = 0; i < dimensions; i++)
				result[i] = coords[i];
		}
		coords=null;

		return result;
	}

	//*****************************************************************************
	// Set standarizing scale for the input argument
	//*****************************************************************************
	public void setScale(int scale_size) {
		// Without a built curve the old scale is kept; a scale_size of zero throws
		// ArithmeticException below.
		if (length == 0)
			return;

		// scale is length over scale_size in 8.8; with length 1000 and scale_size 200 it is 1280,
		// so pointAt(100) looks at distance 100*1280>>8 = 500.
		scale=(length<<8)/scale_size;
	}

	//*****************************************************************************
	// Get size of paramether which can be used to call pointAt
	//*****************************************************************************
	public int getLength() {
		return length;
	}
	
	public void reset() {
		length=0;
		points=null;
		segmentLengths=null;
	}
	//*****************************************************************************
	// Constructor
	//*****************************************************************************
	public SplineCurve(GameCanvas owner) {
		// hold game canvas as parent
		this.owner = owner;
		dimensions = 2;
		length = 0;
		lastPosition=-1;
	}

	//*****************************************************************************
	// Load CubicBezier Line Data
	//*****************************************************************************
	public boolean loadFromResource(String path, int id, boolean invertOrder) {
		lastPosition=-1;
		// Id is invalid
		if (id<0)
			return false;		
		// Lines before id are read in full and discarded so the reader reaches the wanted record;
		// each line holds an int node count, closed and colored bytes, then for each node a flag
		// byte, x and y shorts and, when colored, a data short.
		DataReader dr = owner.getEntry(path);
		int line_count = dr.readByte();
		if (id>=line_count)
			return false;
		// iterate lines
		for (int i=0; i<line_count; i++) {
		    // get node count
		    int node_count = dr.readInt();
		    int[][] nodes = null;
		    // check whether the curve is closed
	    	boolean closed=dr.readByte()==1;
	    	// check whether nodes carry an extra value
	    	boolean colored=dr.readByte()==1;
		    // Create point array
		    if (i==id) {
		    	// Each row keeps its flag in the last column, where build expects it after the
		    	// coordinates: index 2 for plain nodes, and 3 when the extra value is treated as a
		    	// third dimension.
		    	if (colored)
		    	    nodes = new int[node_count][4];
		    	else
			       nodes = new int[node_count][3];
		    }
    		for (int j=0;j<node_count;j++) {
    			byte flag=dr.readByte();
    			short x=dr.readShort();
    			short y=dr.readShort();
    			short data=0;
    			if (colored)
    				data=dr.readShort();
    			if (i==id) {
    				// invertOrder fills the rows from the end, which reverses the direction of the
    				// curve.
    				if (invertOrder) {
    					nodes[node_count-j-1][0]=x;
    					nodes[node_count-j-1][1]=y;
    					if (colored) {
        					nodes[node_count-j-1][2]=data;
        					nodes[node_count-j-1][3]=flag;
    					} else
    			    		nodes[node_count-j-1][2]=flag;    						
    				} else {
    					nodes[j][0]=x;
    					nodes[j][1]=y;
    					if (colored) {
        					nodes[j][2]=data;
        					nodes[j][3]=flag;
    					} else
    			    		nodes[j][2]=flag;    					
    				}
	    		}
    		}
    		// Returns as soon as the wanted line is built, so later lines are never read.
    		if (i==id) {
		    	if (colored)
				    return build(nodes, closed, 0, nodes.length, 3);
		    	return build(nodes, closed, 0, nodes.length, 2);
    		}
		}
		return false;
	}
	
	//*****************************************************************************
	// Sample points along the curve, scaled to the given size
	//*****************************************************************************	
	public int[] sample(int size, int count) {
		int offset=0;
		// Three ints per sample: x, y and the squared distance in whole units to the next sample,
		// where the last sample measures back to pointAt(0).
		int[] samples = new int[ 3*count];
		// Scaling by count makes positions 0 to count cover the whole curve.
		setScale(count);
		int minx=10000000;
		int miny=10000000;
		int maxx=-10000000;
		int maxy=-10000000;
		int[] ptr=pointAt(0);
		int last_x=ptr[0];
		int last_y=ptr[1];
		ptr=null;
		for (int i=1; i<=count; i++) {
			if (last_x<minx) minx=last_x;
			if (last_y<miny) miny=last_y;
			if (last_x>maxx) maxx=last_x;
			if (last_y>maxy) maxy=last_y;
			samples[offset++]=last_x;
			samples[offset++]=last_y;
			if (i==count) 
				ptr=pointAt(0);
			else
				ptr=pointAt(i);
			final int x=ptr[0];
			final int y=ptr[1];
			ptr=null;
			int dx=(x-last_x)>>8;
			int dy=(y-last_y)>>8;
			samples[offset++]=dx*dx+dy*dy;
			last_x=x;
			last_y=y;			
		}
		// The larger side of the bounding box sets a 16.16 factor that maps it onto size; a range
		// of 51200 and a size of 100 give 128, so the far edge lands at 51200*128>>16 = 100. A
		// zero range, where all samples coincide, throws ArithmeticException.
		int range = maxx-minx;
		if (range<maxy-miny) range=maxy-miny;
		int sc = 0x10000*size/range;
		offset=0;
		for (int i=1; i<=count; i++) {
			int x=samples[offset];
			int y=samples[offset+1];
			x=x-minx;
			y=y-miny;
			x=x * sc;
			y=y * sc;
			x=x >>16;
			y=y >>16;  
			samples[offset++]=x;
			samples[offset++]=y;

			// The squared-distance slot keeps its unscaled value.
			offset++;
		}
		return samples;
	}
	//*****************************************************************************
	// Draw Line
	//*****************************************************************************
	public void draw(Graphics g, int x, int y, int highlightStep) {
		// Draws 200 straight pieces between successive curve points, dividing the fixed-point
		// coordinates by divisor before adding the screen offset; the piece that ends at step
		// highlightStep is red and the others are black.
		final int divisor=700;
		int steps = 200;
		setScale(steps);
		g.setColor(0,0,0);
		int[] p=pointAt(0);
		for (int ii=1; ii<=steps; ii++) {
			int[] lastcoords = p;
			p=pointAt(ii);
			if (ii==highlightStep) 
				g.setColor(0xff<<16);
			else
				g.setColor(0);
			g.drawLine(lastcoords[0]/divisor+x,lastcoords[1]/divisor+y,p[0]/divisor+x,p[1]/divisor+y);
		}
	}
}
