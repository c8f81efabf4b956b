/*
 * MIDlet entry point. The constructor records the instance and its Display and reads /text.txt
 * into GameData.texts: an unsigned short count followed by that many UTF strings. startApp shows
 * LinesGame.instance, pauseApp reports the pause, and destroyApp sets the static destroyed flag
 * before ending the application.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet {
	public static boolean destroyed = false;
	public static Midlet instance;
	private static Display display;

	public Midlet() {
		instance = this;
		display = Display.getDisplay(this);
	    InputStream is = null;
	    try { 
	            is = this.getClass().getResourceAsStream("/text.txt");
	            DataInputStream dis = new DataInputStream(is);            
	            // If reading fails here, texts stays null. If a later readUTF fails, the remaining
	            // entries stay null.
	            GameData.texts = new String[dis.readUnsignedShort()];
	            for(int i = 0; i < GameData.texts.length; i++) {
	                GameData.texts[i] = dis.readUTF();
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            try { if (is != null) is.close(); } catch (IOException e) { e.printStackTrace(); }
	        }
	        
	}

	protected final void startApp() {
		// LinesGame.instance must already exist when the application starts.
		display.setCurrent(LinesGame.instance);
	}

	protected final void pauseApp() {
		notifyPaused();
	}

	protected final void destroyApp(boolean unconditional) {
		destroyed = true;
		notifyDestroyed();
	}
}
