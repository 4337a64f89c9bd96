/*
 * Rasterises a straight segment into the integer grid cells it crosses, using an integer
 * Bresenham-style error term, and returns them ordered from the first endpoint to the second with
 * both endpoints included.
 */
package veldator.template;

public final class LineRaster{

	static {
		final int[] sinValue = new int[]{0, 871, 1736, 2588, 3420, 4226, 5000, 5735, 6428, 7071, 7660, 8192, 8660, 9060, 9397, 9659, 9848, 9962, 10000};
		final int[] cosValue = new int[]{10000, 9962, 9848, 9659, 9379, 9060, 8660, 8192, 7660, 7071, 6428, 5735, 5000, 4226, 3420, 2588, 1736, 871, 0};
		final int[] tgValue = new int[]{0, 875, 1763, 2679, 3640, 4663, 5774, 7002, 8390, 10000, 11918, 14281, 17321, 21445, 27475, 37321, 56713, 114301, 65536};
	}

	/**
	 * Returns one [x, y] pair per step along the longer axis, so the length is the larger of |dx|
	 * and |dy| plus one. (3,1)-(3,1) gives a single cell. Coordinates are narrowed to short.
	 */
	public static short[][] lineCells( int x1, int y1, int x2, int y2){
		int x = x1;
		int y = y1;

		// err accumulates the minor-axis step; half of the major axis is the threshold
		int step, half, err;
		int temp;
		boolean swapped = false;
		int dx = x2 - x1;
		int dy = y2 - y1;
		// Shallow lines step x once per cell; steep lines, and ties where |dx| equals |dy|, step y
		// in the else branch.
		if( Math.abs( dy) < Math.abs( dx)){
			// The endpoints are swapped so the walk always goes toward increasing x; swapped then
			// fills the array from its end, which keeps the caller's first point at index 0.
			if( dx < 0){
				swapped = true;
				temp = x1;
				x1 = x2;
				x2 = temp;
				temp = y1;
				y1 = y2;
				y2 = temp;
				dx = -dx;
				dy = -dy;
			}
			int yi = 1;
			if( dy < 0){
				yi = -1;
				dy = -dy;
			}

			err = 0;
			step = dy;
			half = dx >> 1;
			x = x1;
			y = y1;
			short[][] c = new short[ dx + 1][ 2];
			short[] p;
			// Trace for (0,0)-(4,2): half is 2 and err grows by 2 per step, and y rises whenever
			// err exceeds 2. This gives (0,0), (1,0), (2,1), (3,2).
			for( int i = 0; i < dx; i++){
				if( swapped){
					p = c[ dx - i];
				} else{
					p = c[ i];
				}
				p[ 0] = (short) x;
				p[ 1] = (short) y;
				x++;
				err += step;
				if( err > half){
					err -= dx;
					y += yi;
				}
			}
			// The last slot gets the exact endpoint rather than the loop's next value, so the
			// trace above ends at (4,2) and not at (4,3).
			if( swapped){
				p = c[ 0];
			} else{
				p = c[ c.length - 1];
			}
			p[ 0] = (short) x2;
			p[ 1] = (short) y2;
			return c;
		} else{
			if( dy < 0){
				swapped = true;
				temp = x1;
				x1 = x2;
				x2 = temp;
				temp = y1;
				y1 = y2;
				y2 = temp;
				dx = -dx;
				dy = -dy;
			}
			int xi = 1;
			if( dx < 0){
				xi = -1;
				dx = -dx;
			}

			err = 0;
			step = dx;
			half = dy >> 1;
			x = x1;
			y = y1;
			short[][] c = new short[ dy + 1][ 2];
			short[] p;
			for( int i = 0; i < dy; i++){
				if( swapped){
					p = c[ dy - i];
				} else{
					p = c[ i];
				}
				p[ 0] = (short) x;
				p[ 1] = (short) y;
				y++;
				err += step;
				if( err > half){
					err -= dy;
					x += xi;
				}
			}
			if( swapped){
				p = c[ 0];
			} else{
				p = c[ c.length - 1];
			}
			p[ 0] = (short) x2;
			p[ 1] = (short) y2;
			return c;
		}
	}

}
