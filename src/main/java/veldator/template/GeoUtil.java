package veldator.template;

import java.util.Random;

public final class GeoUtil {

	private static final Random random = new Random();

	// positions are fixed point with 8 fraction bits
	public static int toFixed(int value) {
		// One pixel is 256 units, so toFixed(3) is 768.
		return value << 8;
	}

	public static int fromFixed(int value) {
		// The arithmetic shift rounds toward negative infinity, so fromFixed(-1) is -1, not 0.
		return value >> 8;
	}

	// rectangles are {left, top, right, bottom}
	public static boolean intersects(short[] a, short[] b) {
		// The comparisons are strict, so rectangles that only share an edge do not intersect.
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	public static void translate(short[] rect, int dx, int dy) {
		rect[0] += dx;
		rect[1] += dy;
		rect[2] += dx;
		rect[3] += dy;
	}

	// degrees to a value scaled by 65536
	public static int sin(int degrees) {
		return (int) (Math.sin(Math.toRadians(degrees)) * 65536);
	}

	public static int cos(int degrees) {
		return (int) (Math.cos(Math.toRadians(degrees)) * 65536);
	}

	public static int length(int dx, int dy) {
		// Squares are taken in double so that large deltas cannot overflow int.
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	public static boolean chance(int percent) {
		return random(100) < percent;
	}

	// 0 to n - 1
	public static int random(int n) {
		// A zero or negative bound gives 0 instead of the exception nextInt would throw.
		return n > 0 ? random.nextInt(n) : 0;
	}

	// min to max, both included
	public static int random(int min, int max) {
		return min + random(max - min + 1);
	}
}
