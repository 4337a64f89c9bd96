/*
 * Runs the game as a MIDlet: the first startApp builds the MainCanvas, shows it and runs it on a
 * new thread, and when that run returns the MIDlet ends itself. Public static fields hold state
 * the rest of the game reads, and two helpers read and write stores of one record each.
 */
package veldator.template;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Mid extends MIDlet implements Runnable {

	public static Mid instance;
	// the cheat menu (typing 9 7 1 0 3 in play)
	public static boolean cheatsAllowed = true;
	public static boolean menuFlag = false;
	public static short[] optionItems = new short[0];
	public static String[] optionLabels = new String[0];
	public static String[] titles = new String[0];
	public static int titleIndex = 0;

	private MainCanvas canvas;

	/**
	 * The platform calls startApp again on resume after pauseApp; an existing canvas makes it
	 * return, so no second canvas or thread starts.
	 */
	protected void startApp() {
		if (canvas != null) {
			return;
		}
		instance = this;
		canvas = new MainCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(this).start();
	}

	public void run() {
		canvas.run();
		// destroyApp is called here by hand because notifyDestroyed does not call it.
		destroyApp(true);
		notifyDestroyed();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		MainCanvas.running = false;
	}

	// a level run that cannot be continued in place ends with its stats page
	public void endRun() {
		GameWorld.levelFinished = true;
	}

	public void showResults() {
		MainCanvas.setState((byte) 6);
	}

	// each record store holds one record
	public static DataInputStream readRecord(String name) {
		// Opening with create false makes a missing store throw, which returns null just as an
		// empty store does. The finally closes the store on every path, including both returns.
		// Record 1 is the first ID RMS hands out.
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				if (store.getNumRecords() == 0) {
					return null;
				}
				return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			return null;
		}
	}

	public static void writeRecord(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				// The first write to a new store adds what becomes record 1; each later write
				// overwrites record 1.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			// A failed save is only printed; the caller sees a normal return either way.
			e.printStackTrace();
		}
	}
}
