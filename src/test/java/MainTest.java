import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MainTest
{
	private static final List<String> messages = new ArrayList<String>();
	
	static
	{
		System.setProperty("java.awt.headless", "true");
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable throwable)
			{
				messages.add(text);
			}
		});
	}
	
	/**
	 * Starts Main in the emulator on the named device descriptor, as a phone starts it in a new VM.
	 */
	private static void start(String device) throws Exception
	{
		set("loading", true);
		set("splashEnd", 0L);
		set("bannerImage", null);
		messages.clear();
		Headless.main(new String[] {"--appclassloader", "system", "--device", "org/microemu/device/default/" + device + ".xml", "Main"});
	}
	
	private static void set(String name, Object value) throws Exception
	{
		Field field = Main.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
	
	/**
	 * Paints the screen as the emulator does and returns its pixels, row by row.
	 */
	private static int[] paint()
	{
		int width = Main.canvas.getWidth();
		int height = Main.canvas.getHeight();
		Image image = Image.createImage(width, height);
		display().paint(image.getGraphics());
		
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, 0, 0, width, height);
		for (int i = 0; i < rgb.length; i++)
			rgb[i] &= 0xffffff;
		return rgb;
	}
	
	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(Main.midlet).getDisplayAccess();
	}
	
	private static boolean running()
	{
		return MIDletBridge.getCurrentMIDlet() == Main.midlet;
	}
	
	@Test
	public void splashShowsTheLogoThenTheInfoScreen() throws Exception
	{
		start("device");
		int width = Main.canvas.getWidth();
		int centre = Main.canvas.getHeight() / 2 * width + width / 2;
		
		// The emulator paints first when startApp shows the canvas, a second before it returns
		Thread.sleep(500);
		int[] splash = paint();
		assertEquals(0xffffff, splash[0]);
		assertNotEquals(0xffffff, splash[centre]);
		
		Thread.sleep(2000);
		int[] info = paint();
		assertNotEquals(0xffffff, info[width / 2]);
		
		// The description under the banner
		boolean text = false;
		for (int i = 40 * width; i < info.length; i++)
			text |= info[i] != 0xffffff;
		assertTrue(text);
	}
	
	@Test
	public void infoScreenShowsTheWidestBannerThatFits() throws Exception
	{
		assertEquals(176, bannerWidth("device"));
		assertEquals(240, bannerWidth("w240"));
		assertEquals(96, bannerWidth("w96"));
		assertEquals(0, bannerWidth("w95"));
	}
	
	private static int bannerWidth(String device) throws Exception
	{
		start(device);
		set("loading", false);
		
		// The banner's own pixels in the top row, beside the black strip
		int count = 0;
		int[] rgb = paint();
		for (int x = 0; x < Main.canvas.getWidth(); x++)
			if (rgb[x] != 0 && rgb[x] != 0xffffff)
				count++;
		return count;
	}
	
	@Test
	public void fireRequestsTheDownloadAndEnds() throws Exception
	{
		start("device");
		display().keyPressed(Main.canvas.getKeyCode(Canvas.FIRE));
		
		Thread.sleep(500);
		assertEquals(1, messages.size());
		assertTrue(messages.get(0).contains(" http://"));
		assertFalse(running());
	}
	
	@Test
	public void anyOtherKeyEndsWithNoRequest() throws Exception
	{
		start("device");
		display().keyPressed(Canvas.KEY_NUM1);
		
		Thread.sleep(500);
		assertTrue(messages.isEmpty());
		assertFalse(running());
	}
	
	@Test
	public void pauseKeepsTheMidletAndDestroyEndsIt() throws Exception
	{
		start("device");
		assertTrue(running());
		
		Main.midlet.pauseApp();
		assertTrue(running());
		
		Main.midlet.destroyApp(true);
		assertFalse(running());
	}
	
	/**
	 * Wraps str at the given width and returns the lines drawn, then the y returned.
	 */
	private static List<Object> wrap(String str, int wrapWidth)
	{
		final List<Object> drawn = new ArrayList<Object>();
		Graphics g = new Graphics()
		{
			public Font getFont()
			{
				return font();
			}
			
			public void drawString(String line, int x, int y, int anchor)
			{
				drawn.add(line);
			}
		};
		drawn.add(Main.drawWrappedText(g, str, 0, 10, wrapWidth, Graphics.LEFT | Graphics.TOP));
		return drawn;
	}
	
	private static Font font()
	{
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}
	
	@Test
	public void drawWrappedTextBreaksAtSpacesAndNewlines() throws Exception
	{
		start("device");
		int lineHeight = font().getHeight();
		
		assertEquals(Arrays.asList("one", " two", "", "three", 10 + 4 * lineHeight), wrap("one two\n\nthree", font().stringWidth("one two") - 1));
		
		// A line always takes one character, so any width ends
		assertEquals(Arrays.asList("a", "b", 10 + 2 * lineHeight), wrap("ab", 0));
	}
	
	@Test
	public void drawWrappedTextDrawsNoLineWiderThanTheWidth() throws Exception
	{
		start("device");
		
		// A space falls where the width is reached, and a word is longer than the width
		int wrapWidth = font().stringWidth("one two") - 1;
		List<Object> drawn = wrap("one two three abcdefghijklmnopqrstuvwxyz", wrapWidth);
		
		for (Object line : drawn.subList(0, drawn.size() - 1))
			assertTrue(line + " is too wide", font().stringWidth((String) line) <= wrapWidth);
	}
}
