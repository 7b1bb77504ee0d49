/**
 * Loads one curve from a packed resource read through GameCanvas, stores its points as fixed-point
 * control rows (units shifted left by 8) padded with neighbour rows, and evaluates a smooth path
 * through them by distance. loadCurve must succeed first: it fills controlPoints, measures each
 * segment into segmentLengths and sums them into totalLength. setDuration then sets scale, and
 * pointAt turns a time value into a distance, finds the segment that holds it and steps along that
 * segment until the distance is covered. buildLookup uses both of these to sample the whole path
 * into a table fitted to a given size.
 */
public final class PathCurve
{
	private GameCanvas source;
	private int dimensions;
	private int totalLength;
	private int scale;
	private int[][] controlPoints;
	private int[] segmentLengths;
	private int segmentIndex;
	private int segmentOffset;
	private int lastIndex;

	/**
	 * Gives the per-axis slope from start to end divided by three times the step count, used as a
	 * segment tangent. A count of 0 is treated as 1 so the division is defined.
	 */
	private int[] tangent(int[] start, int[] end, int steps)
	{
		int[] result = new int[dimensions];

		if (steps == 0)
		{
			steps = 1;
		}

		for (int k = 0; k < dimensions; k++)
		{
			result[k] = (end[k] - start[k]) / (steps * 3);
		}

		return result;
	}

	/**
	 * Moves start back along the tangent by steps, so at the final step the blend tan*steps plus
	 * this point lands exactly on start.
	 */
	private int[] offsetPoint(int[] start, int[] end, int steps)
	{
		int[] result = new int[dimensions];

		for (int k = 0; k < dimensions; k++)
		{
			result[k] = start[k] - end[k] * steps;
		}

		return result;
	}

	/**
	 * Returns a new array of fixed-point coordinates at distance t*scale>>8, so scale 2560 and t
	 * 35 give 350. A distance at or past totalLength returns the row before the trailing padding,
	 * and a distance of 0 or less returns the first node.
	 */
	public final int[] pointAt(int t)
	{
		int index = t * scale >> 8	;

		if (index >= totalLength)
		{
			int[] out = new int[dimensions];

			for (int k = 0; k < dimensions; k++)
			{
				out[k] = controlPoints[controlPoints.length - 2][k];
			}

			return out;
		}

		if (index <= 0)
		{
			int[] out = new int[dimensions];

			for (int k = 0; k < dimensions; k++)
			{
				out[k] = controlPoints[1][k];
			}

			return out;
		}

		lastIndex = index;

		int seg = -1;

		if (seg >= segmentLengths.length)
		{
			seg = -1;
		}

		int offset = 0;

		// Advance to the segment containing index; the length is added after the segment counter moves on.
		for (; offset < index && seg + 1 < segmentLengths.length; seg++, offset += segmentLengths[seg])
		{
		}

		segmentIndex = seg;
		segmentOffset = offset;

		// The loop leaves offset at the end of the chosen segment, so subtracting that segment's
		// length gives its start. With lengths 40 and 60 and index 70, the loop gives seg 1 and
		// offset 100, so local is 30.
		int local = index - (offset - segmentLengths[seg]);

		// A nonzero flag in the segment start's extra column makes the tangents use the
		// neighbouring rows. A zero flag substitutes the segment's own endpoints, so both tangents
		// follow the chord. loadCurve picks its neighbours by the same rule.
		int fromIdx = controlPoints[seg + 1][dimensions] != 0 ? seg : seg + 1;
		int toIdx = controlPoints[seg + 1][dimensions] != 0 ? seg : seg - 1;
		int[] before = controlPoints[fromIdx];
		int[] p1 = controlPoints[seg + 1];
		int[] p2 = controlPoints[seg + 2];
		int[] after = controlPoints[toIdx + 3];
		int segLen = segmentLengths[seg];
		int[] tan0 = tangent(before, p2, segLen);
		int[] tan1 = tangent(p1, after, segLen);
		int[] cur = p1;
		int[] end = offsetPoint(p2, tan1, segLen);
		int[] buf  = new int[dimensions];
		int[] prev = new int[dimensions];
		int diff = 0;

		for (int k = 0; k < dimensions; k++)
		{
			prev[k] = cur[k];
		}

		// The coordinates are in fixed point but the lengths are in whole units, so the target is
		// shifted left by 8 before it is compared with the running Manhattan distance.
		int limit = local << 8;

		// Uses the stored length as the step count and blends a line leaving p1 along tan0 with a
		// line reaching p2 along tan1. It returns the last sample before the distance passes the
		// target, and for a length of 1 or less it returns a copy of p1.
		for (int step = 1; step < segLen; step++)
		{
			for (int d = 0; d < dimensions; d++)
			{
				buf[d] = ((tan0[d] * step + cur[d]) * (segLen - step) + (tan1[d] * step + end[d]) * step) / segLen;
				diff += Math.abs(buf[d] - prev[d]);
			}

			if (diff > limit)
			{
				return prev;
			}

			for (int d = 0; d < dimensions; d++)
			{
				prev[d] = buf[d];
			}
		}

		return prev;
	}

	/**
	 * Sets scale so that t from 0 to duration covers the whole path, for example totalLength 700
	 * and duration 70 give 2560. With no curve loaded scale is left unchanged, and a duration of 0
	 * throws ArithmeticException.
	 */
	public final void setDuration(int duration)
	{
		if (totalLength == 0)
		{
			return;
		}

		scale = (totalLength << 8) / duration;
	}

	public final void reset()
	{
		totalLength = 0;
		controlPoints = null;
		segmentLengths = null;
	}

	/**
	 * controlPoints starts null, so pointAt and buildLookup throw until loadCurve succeeds.
	 */
	public PathCurve(GameCanvas source)
	{
		this.source = source;
		dimensions = 2;
		totalLength = 0;
		lastIndex = -1;
	}

	// Reads curve number index from the named resource and precomputes its segment lengths.
	public final boolean loadCurve(String name, int index, boolean reverse)
	{
		lastIndex = -1;

		if (index < 0)
		{
			return false;
		}

		DataReader reader = source.getEntry(name);
		// A negative count byte rejects every index.
		byte count = reader.readByte();

		if (index >= count)
		{
			return false;
		}

		for (int curve = 0; curve < count; curve++)
		{
			int pointCount = reader.readUnsignedByte();
			int[][] nodes = null;
			int kind = reader.readByte() == 1 ? 1 : 0;
			int hasExtra = reader.readByte() == 1 ? 1 : 0;

			// Only the requested curve gets a node array, but the points of earlier curves are
			// still read so that the stream moves past them.
			if (curve == index)
			{
				if (hasExtra != 0)
				{
					nodes = new int[pointCount][4];
				}
				else
				{
					nodes = new int[pointCount][3];
				}
			}

			for (int p = 0; p < pointCount; p++)
			{
				byte flag = reader.readByte();
				short x = reader.readShort();
				short y = reader.readShort();
				short w;

				if (hasExtra != 0)
				{
					w = reader.readShort();
				}
				else
				{
					w = 0;
				}

				if (curve == index)
				{
					// Point p goes to row pointCount-p-1, so the path runs from the last stored
					// point to the first. In each row the flag follows the coordinates.
					if (reverse)
					{
						nodes[pointCount - p - 1][0] = x;
						nodes[pointCount - p - 1][1] = y;

						if (hasExtra != 0)
						{
							nodes[pointCount - p - 1][2] = w;
							nodes[pointCount - p - 1][3] = flag;
						}
						else
						{
							nodes[pointCount - p - 1][2] = flag;
						}
					}
					else
					{
						nodes[p][0] = x;
						nodes[p][1] = y;

						if (hasExtra != 0)
						{
							nodes[p][2] = w;
							nodes[p][3] = flag;
						}
						else
						{
							nodes[p][2] = flag;
						}
					}
				}
			}

			if (curve == index)
			{
				int dimCount;

				if (hasExtra != 0)
				{
					dimCount = 3;
				}
				else
				{
					dimCount = 2;
				}

				if (dimCount < 2)
				{
					return false;
				}

				if (nodes == null)
				{
					return false;
				}

				// reset runs before the two-point check, so a curve with fewer than two points
				// leaves no curve loaded at all.
				reset();
				totalLength = 0;
				dimensions = dimCount;
				int segments = nodes.length;

				if (nodes.length < 2)
				{
					return false;
				}

				// An open curve (kind 0) gets copies of its first and last nodes at the ends,
				// giving n+2 rows and n-1 segments. A closed curve gets its last node in front and
				// its first two nodes after, giving n+3 rows and n segments, where the last
				// segment closes the loop. Flags are shifted left by 8 along with the coordinates
				// and stay nonzero.
				if (kind == 0)
				{
					controlPoints = new int[segments + 2][dimensions + 1];
					segmentLengths  = new int[segments - 1];
				}
				else
				{
					controlPoints = new int[segments + 3][dimensions + 1];
					segmentLengths  = new int[segments];
				}

				if (kind == 0)
				{
					controlPoints[0] = new int[dimensions + 1];

					for (int dim = 0; dim < dimensions + 1; dim++)
					{
						controlPoints[0][dim] = nodes[0][dim] << 8;
					}
				}
				else
				{
					controlPoints[0] = new int[dimensions + 1];

					for (int dim = 0; dim < dimensions + 1; dim++)
					{
						controlPoints[0][dim] = nodes[segments - 1][dim] << 8;
					}
				}

				for (int s = 0; s < segments; s++)
				{
					controlPoints[s + 1] = new int[dimensions + 1];

					for (int dim = 0; dim < dimensions + 1; dim++)
					{
						controlPoints[s + 1][dim] = nodes[s][dim] << 8;
					}
				}

				if (kind == 0)
				{
					controlPoints[segments + 1] = new int[dimensions + 1];

					for (int dim = 0; dim < dimensions + 1; dim++)
					{
						controlPoints[segments + 1][dim] = nodes[segments - 1][dim] << 8;
					}

					// segments now equals the row count, so the loop below makes one pass per
					// segment.
					segments += 2;
				}
				else
				{
					controlPoints[segments + 1] = new int[dimensions + 1];
					controlPoints[segments + 2] = new int[dimensions + 1];

					for (int dim = 0; dim < dimensions + 1; dim++)
					{
						controlPoints[segments + 1][dim] = nodes[0][dim] << 8;
						controlPoints[segments + 2][dim] = nodes[1][dim] << 8;
					}

					segments += 3;
				}

				for (int s = 1; s < segments - 2; s++)
				{
					int left = controlPoints[s][dimensions] != 0 ? s : s + 1;
					int right = controlPoints[s][dimensions] != 0 ? s : s - 1;
					int[] p0 = controlPoints[left - 1];
					int[] p1 = controlPoints[s];
					int[] p2 = controlPoints[s + 1];
					int[] p3 = controlPoints[right + 2];
					int len = 1;

					for (int k = 0; k < dimensions; k++)
					{
						len += Math.abs(p2[k] - p1[k]);
					}

					// The steps are the Manhattan chord in whole units, so a chord from (0,0) to
					// (10,0) gives len 2561 and 10 steps. A chord under one unit gives 0 steps and
					// a length of 0.
					int steps = len >> 8;
					int[] t0 = tangent(p0, p2, steps);
					int[] t1 = tangent(p1, p3, steps);
					int[] cur = p1;
					int[] off = offsetPoint(p2, t1, steps);
					int[] prev = new int[dimensions];
					int[] buf = new int[dimensions];
					int sum = 0;

					for (int k = 0; k < dimensions; k++)
					{
						prev[k] = cur[k] >> 8;
					}

					for (int step = 1; step < steps; step++)
					{
						for (int m = 0; m < dimensions; m++)
						{
							// Samples are shifted back to whole units, and their summed Manhattan
							// moves from p1 give the segment's length.
							buf[m] = ((t0[m] * step + cur[m]) * (steps - step) + (t1[m] * step + off[m]) * step) / steps >> 8;
							sum += Math.abs(buf[m] - prev[m]);
							prev[m] = buf[m];
						}
					}

					segmentLengths[s - 1] = sum;
					totalLength += sum;
				}

				// Adding 1 keeps totalLength nonzero even when every segment measured 0, so
				// setDuration still runs.
				totalLength++;
				lastIndex = -1;
				return true;
			}
		}

		return false;
	}

	// Samples 70 points as (x, y, squared step length) triples, then scales x and y to size.
	public final int[] buildLookup(int size, int count)
	{
		int[] lookup = new int[210];

		setDuration(70);

		int minX = 10000000;
		int minY = 10000000;
		int maxX = -10000000;
		int maxY = -10000000;
		int n = 0;
		int[] first = pointAt(0);
		int x = first[0];
		int y = first[1];

		for (int step = 1; step <= 70; step++)
		{
			if (x < minX)
			{
				minX = x;
			}

			if (y < minY)
			{
				minY = y;
			}

			if (x > maxX)
			{
				maxX = x;
			}

			if (y > maxY)
			{
				maxY = y;
			}

			lookup[n++] = x;
			lookup[n++]  = y;

			int[] next;

			// The final sample measures its step back to the start, as if the path were a loop.
			if (step == 70)
			{
				next = pointAt(0);
			}
			else
			{
				next = pointAt(step);
			}

			int nx = next[0];
			int ny = next[1];
			// The differences are shifted to whole units before squaring, which keeps the products
			// small.
			int dx = nx - x >> 8;
			int dy = ny - y >> 8;

			lookup[n++] = dx * dx + dy * dy;
			x = nx;
			y = ny;
		}

		int spanX = maxX - minX;
		int spanY = maxY - minY;
		int span = spanX;

		if (spanX < spanY)
		{
			span = spanY;
		}

		// The factor is size divided by the larger span in 16-bit fixed point, so the longer side
		// maps to size while keeping the aspect ratio. A curve whose samples all coincide gives a
		// span of 0, and the division then throws.
		int factor = (size << 16) / span;
		int k = 0;

		for (int step = 1; step <= 70; step++)
		{
			int px = lookup[k];
			int py = lookup[k + 1];

			// With a span of 25600 and a size of 50 the factor is 128, so the farthest coordinate
			// maps to 50. The third slot of each triple keeps its squared step.
			lookup[k++] = (px - minX) * factor >> 16;
			lookup[k++] = (py - minY) * factor >> 16;
			k++;
		}

		return lookup;
	}
}
