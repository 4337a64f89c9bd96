package z.veldator.j2me.util;

import java.util.Vector;

// queues the phone's key presses and releases as the keys the game reads:
// 0 left soft key, 1 right soft key, 2 fire, 3 left, 4 right, 5 up, 6 down, '\t' clear, '0'-'9', '*', '#'
public final class KeyInput {

	public static final int PRESSED = 0;
	public static final int RELEASED = 1;
	public static final int CONSUMED = -100;

	public volatile boolean hasKey = false;
	public int keyType = CONSUMED;
	public StringBuffer text = new StringBuffer();

	private final Vector events = new Vector();

	public KeyInput(String keyMap) {
	}

	/**
	 * Codes outside this switch give -1, and queue drops them, so unmapped keys never reach the
	 * game.
	 */
	private static int toKey(int keyCode) {
		switch (keyCode) {
		case -6:
			return 0;
		case -7:
			return 1;
		case -5:
			return 2;
		case -3:
			return 3;
		case -4:
			return 4;
		case -1:
			return 5;
		case -2:
			return 6;
		case -8:
			return '\t';
		case '*':
		case '#':
			return keyCode;
		default:
			return keyCode >= '0' && keyCode <= '9' ? keyCode : -1;
		}
	}

	public void keyDown(int keyCode) {
		queue(keyCode, PRESSED);
	}

	public void keyUp(int keyCode) {
		queue(keyCode, RELEASED);
	}

	/**
	 * Synchronized with nextKey and reset, so presses queued on the event thread and taken on the
	 * game thread keep their order.
	 */
	private synchronized void queue(int keyCode, int type) {
		int key = toKey(keyCode);
		if (key != -1) {
			events.addElement(new int[] {key, type});
			hasKey = true;
		}
	}

	// takes the oldest key; keyType tells whether it was pressed or released
	public synchronized char nextKey() {
		if (events.isEmpty()) {
			// An empty queue gives 0, the same as the left soft key, so callers must check keyType
			// for CONSUMED.
			keyType = CONSUMED;
			return 0;
		}
		int[] event = (int[]) events.elementAt(0);
		events.removeElementAt(0);
		// hasKey stays true while older events wait, so a reader can drain several per tick.
		hasKey = !events.isEmpty();
		keyType = event[1];
		return (char) event[0];
	}

	public synchronized void reset() {
		events.removeAllElements();
		hasKey = false;
		keyType = CONSUMED;
	}
}
