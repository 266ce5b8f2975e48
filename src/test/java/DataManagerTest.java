/*
 * Checks the running game's DataManager, after the phone has been started once for the class. One
 * test walks the image entry table and reads the whole image file, then loads one image, the sound
 * names and a script entry. The others cover how wrapText breaks lines, how splitPair splits at an
 * ampersand and how updateScores keeps five scores.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DataManagerTest {
	static DataManager data;

	@BeforeClass
	public static void phone() {
		Phone.start();
		data = GameCanvas.dataManager;
	}

	@Test
	public void entryTablesGiveEachEntryItsOwnBytes() throws Exception {
		// Each row is an offset and a length, and each offset must equal the previous offset plus
		// its length, so end finishes where the last entry stops.
		int end = data.imageRanges[0][0];
		for (int i = 0; i < data.imageCount; i++) {
			assertEquals(end, data.imageRanges[i][0]);
			end += data.imageRanges[i][1];
		}
		// The read starts at byte 0, so the offsets below index the file directly, and the -1
		// after it shows that the last entry ends the file.
		byte[] file = new byte[end];
		InputStream in = data.openResource("image.bin");
		new DataInputStream(in).readFully(file);
		assertEquals(-1, in.read());
		for (int i = 0; i < data.imageCount; i++) {
			// Each entry must start with a PNG signature, whose second byte is 'P'.
			assertEquals('P', file[data.imageRanges[i][0] + 1]);
		}
		Image tick = data.loadImage("tick.png");
		assertEquals(176, tick.getWidth());
		assertEquals(32, tick.getHeight());
		assertEquals(Arrays.asList("title.mid", "vict.mid", "fail.mid"), Arrays.asList(data.soundNames));
		InputStream level = data.openScriptEntry("script.bin", "1.txt");
		assertEquals(44, level.read());
		level.close();
	}

	@Test
	public void wrapTextBreaksAtNewlinesDelimitersOrWidth() {
		Font font = GameCanvas.font;
		assertEquals(Arrays.asList("ab", "cd"), data.wrapText("ab\ncd", font, 100, ","));
		assertEquals(Arrays.asList("abc"), data.wrapText("abc", font, 100, ","));
		int width = font.stringWidth("aaaa");
		// Four "a"s fill the width exactly, so ten of them break by width alone into 4, 4 and 2.
		assertEquals(Arrays.asList("aaaa", "aaaa", "aa"), data.wrapText("aaaaaaaaaa", font, width, ","));
		String text = "one,two,three,four,five,six";
		Vector lines = data.wrapText(text, font, font.stringWidth("three,fo"), ",");
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			assertTrue(line, font.stringWidth(line) <= font.stringWidth("three,fo"));
			assertTrue(line, i == lines.size() - 1 || line.endsWith(","));
			joined.append(line);
		}
		assertEquals(text, joined.toString());
	}

	@Test
	public void splitPairSplitsAtTheFirstAmpersand() {
		assertArrayEquals(new String[] { "*", "0" }, data.splitPair("*&0"));
		assertArrayEquals(new String[] { "a", "b&c" }, data.splitPair("a&b&c"));
		try {
			data.splitPair("none");
			fail();
		} catch (StringIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void updateScoresKeepsTheFiveBestHighestFirst() {
		data.openRanking();
		// Six scores go in, and the lowest, u with 5, must drop out; records are read back from 1
		// to 5 as a name and a score.
		String[] entries = { "p&30", "q&10", "r&50", "s&20", "t&40", "u&5" };
		for (int i = 0; i < entries.length; i++) {
			data.updateScores(entries[i]);
		}
		String[] names = new String[5];
		for (int i = 0; i < 5; i++) {
			names[i] = data.readRecord(i + 1)[0] + data.readRecord(i + 1)[1];
		}
		assertArrayEquals(new String[] { "r50", "t40", "p30", "s20", "q10" }, names);
	}
}
