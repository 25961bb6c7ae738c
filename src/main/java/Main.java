/*
 * Shows a logo splash, then a white screen with an optional banner and wrapped instructions, and
 * ends on the first key press. startApp builds the canvas and loads the images. The first splash
 * paint sets splashEnd 2.5 seconds ahead, and the background run loop clears loading once that
 * time passes, then repaints. drawScreen and handleKey use the static canvas and midlet, so they
 * must run after startApp sets them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable
{
	public static Display display;
	public static Main midlet;
	public static Canvas canvas;
	
	private static Font font;
	private static volatile boolean loading = true;
	/**
	 * Zero means the splash has not been painted yet; run compares times only once drawScreen has
	 * set a non-zero value.
	 */
	private static volatile long splashEnd = 0;
	
	private static Image logoImage = null;
	private static Image bannerImage = null;
	
	public void startApp()
	{
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		
		midlet = this;
		display = Display.getDisplay(this);
		
		canvas = new GameCanvas();
		display.setCurrent(canvas);
		
		try
		{
			// Load splash screen
			Thread.sleep(1000);
			logoImage = Image.createImage("/milogo.png");
			
			// Load the banner that fits on the screen
			String imageName = null;
			int canvasWidth = canvas.getWidth();
			
			// Picks the widest banner that fits the canvas, e.g. a 200-pixel canvas gets the 176
			// image; below 96 pixels no banner loads and the text starts at the top.
			if (canvasWidth >= 240)
				imageName = "/240.png";
			else if (canvasWidth >= 176)
				imageName = "/176.png";
			else if (canvasWidth >= 128)
				imageName = "/128.png";
			else if (canvasWidth >= 96)
				imageName = "/96.png";
			
			if (imageName != null)
				bannerImage = Image.createImage(imageName);
		}
		catch (Exception e)
		{
		}
		
		new Thread(this).start();
		
		canvas.repaint();
	}
	
	public void pauseApp()
	{
		notifyPaused();
	}
	
	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
	
	public void run()
	{
		while (loading)
		{
			if (splashEnd > 0)
			{
				if (splashEnd < System.currentTimeMillis())
				{
					loading = false;
					// Repaint so drawScreen switches from the splash to the text.
					canvas.repaint();
				}
			}
		}
	}
	
	public static void drawScreen(Graphics g)
	{
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();
		
		int halfWidth = canvasWidth / 2;
		int halfHeight = canvasHeight / 2;
		
		g.setColor(0xffffff);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		
		if (loading)
		{
			// The timer starts at the first splash paint, not at launch, so the logo stays up 2.5
			// seconds after it first appears.
			if (splashEnd == 0)
				splashEnd = System.currentTimeMillis() + 2500;
			
			if (logoImage != null)
				g.drawImage(logoImage, halfWidth, halfHeight, Graphics.VCENTER | Graphics.HCENTER);
			
			return;
		}
		
		g.setFont(font);
		g.setColor(0x000000);
		
		// Draw the preamble text
		int startY = 5;
		
		if (bannerImage != null)
		{
			// Draw a black strip behind the banner
			g.fillRect(0, 0, canvasWidth, bannerImage.getHeight());
			
			g.drawImage(bannerImage, halfWidth, 0, Graphics.HCENTER | Graphics.TOP);
			startY += bannerImage.getHeight();
		}
		
		String descriptionString = "This application will download the correct version of Victory Challenge Mobile Sailing to your phone.\n\n" +
				"Press FIRE to download\n\n" +
				"Press any other key to exit the application.";
		
		
		drawWrappedText(g, descriptionString, halfWidth, startY, canvasWidth - 4, Graphics.HCENTER | Graphics.TOP);
	}
	
	public static int drawWrappedText(Graphics g, String str, int x, int y, int wrapWidth, int anchor)
	{
		// Bytes at or below a space are break points; bytes below it, such as newline, also end
		// the line.
		int byteSpace = 32;
		
		Font textFont = g.getFont();
		int lineHeight = textFont.getHeight();
		
		byte[] textBytes = str.getBytes();
		int numBytes = textBytes.length;
		
		int lineStart = 0;
		int pos = 0;
		int savedPos = 0;
		
		while (true)
		{
			byte c = 0;
			
			// Advance until a control character, the end of the text or the width limit
			while (true)
			{
				if (pos == numBytes)
				{
					savedPos = pos;
					break;
				}
				
				c = textBytes[pos];
				
				if (c <= byteSpace) // remember the last white space
					savedPos = pos;
				
				// Measure the text up to and including this character; the first character of a line
				// is always taken, so that the loop ends for any width.
				if (c < byteSpace || (pos > lineStart && textFont.substringWidth(str, lineStart, pos - lineStart + 1) > wrapWidth))
					break;
				
				pos++;
			}
			
			// Falls back to the last whitespace. If there is none since lineStart, the line is cut
			// at the overflowing character. For "ab cd" overflowing at 'd', the line is "ab" and
			// the next one starts at the space.
			if (savedPos > lineStart)
				pos = savedPos;
			
			g.drawString(str.substring(lineStart, pos), x, y, anchor);
			y += lineHeight;
			
			if (pos == numBytes)
				return y;
			
			// Skip the control character so it is not drawn at the start of the next line.
			if (c < byteSpace)
				pos++;
			
			lineStart = pos;
			savedPos = pos;
		}
	}
	
	public static void handleKey(int key)
	{
		int action = 0;
		
		try
		{
			// If getGameAction throws, action stays 0 and the key just exits.
			action = canvas.getGameAction(key);
		}
		catch (Exception e)
		{
		}
		
		if (action == Canvas.FIRE)
		{
			try
			{
				midlet.platformRequest("http://download.vendor.example/game/vc/getjar");
			}
			catch (Exception e)
			{
			}
		}
		
		// Reached for every key, so the application exits after the download request too.
		midlet.destroyApp(true);
	}
}
