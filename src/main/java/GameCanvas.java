import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas that Main shows: painting and key presses are handed to Main.
 */
public class GameCanvas extends Canvas
{
	protected void paint(Graphics g)
	{
		Main.drawScreen(g);
	}
	
	protected void keyPressed(int keyCode)
	{
		Main.handleKey(keyCode);
	}
}
