/*
 * Loads named entries from packed resource files, turns script opcodes into GameCanvas lists and
 * counters, wraps text to a pixel width, plays MIDI music, and keeps a five-slot high-score table
 * in a record store. Each packed file begins with an entry table that loadEntryTable turns into
 * name and [offset, length] arrays. The image and script tables must be loaded (initData) before
 * loadImage, openScriptEntry or loadMapData can find an entry. selectScript positions
 * scriptStream, runScriptOp reads one opcode from it per call, and closeScript releases it.
 * openRanking must run before the score methods, which all use recordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class DataManager
{
	public GameCanvas gameCanvas;

	// loads data from the data files

	public Hashtable cache = new Hashtable();

	/**
	 * The current music player; playMusic replaces it and stopMusic releases it.
	 */
	public Player player;

	// rms
	public RecordStore recordStore = null;
	public String recordStoreName = "womenandtreasure";
	public String[] savedSlots = null;
	/**
	 * Each slot is a name and a score joined by '&', here name "*" and score 0, the form splitPair
	 * and updateScores expect.
	 */
	public String[] defaultSlots = { "*&0", "*&0", "*&0", "*&0", "*&0" };
	public byte slotCount = 5;

	// data

	public String[] resourceFiles = { "image.bin", "script.bin", "sound.bin", "words.bin" };

	/**
	 * Scratch table filled by loadEntryTable; the load methods copy these three into a typed table
	 * and then clear them. Each range row is [byte offset from file start, byte length].
	 */
	public short entryCount = 0;
	public String[] entryNames = null;
	public int[][] entryRanges = null;

	public short scriptCount = 0;
	public String[] scriptNames = null;
	public int[][] scriptRanges = null;

	public short imageCount = 0;
	public String[] imageNames = null;
	public int[][] imageRanges = null;

	public short soundCount = 0;
	public String[] soundNames = null;
	public int[][] soundRanges = null;

	public InputStream scriptStream = null;

	/**
	 * Cleared only by opcode 11 in runScriptOp.
	 */
	public boolean scriptRunning = true;

	public DataManager(GameCanvas gc)
	{
		gameCanvas = gc;
	}

	public void playMusic(String f, boolean loop) {
		try {
			InputStream is = this.getClass().getResourceAsStream(f);

			// The old player is stopped and closed first so only one plays at a time.
			if (player != null) {
				stopMusic();
			}

			player = Manager.createPlayer(is, "audio/midi");

			// A loop count of -1 makes the player repeat without end.
			if (loop == true)  player.setLoopCount(-1);
			else               player.setLoopCount(1);

			// realize and prefetch acquire the player's resources before start, so playback can
			// begin at once.
			player.realize();  
			player.prefetch(); 
			player.start();
		} catch (Exception ex) {
			System.out.println("Sound :" + ex.toString());
		}
	}

	public void stopMusic() {
		if (player != null) {
			try {
				player.stop();
				player.close();
				player = null;
				// Asks for a collection right after closing so the player's memory can be
				// reclaimed.
				System.gc();
			} catch (Exception ex) {}
		}
	}

	public boolean readBoolean(InputStream is)
	{
		byte[] tmp = new byte[1];

		try
		{
			// Any nonzero byte reads as true; on failure or at end of stream the byte stays 0, so
			// the result is false.
			is.read(tmp, 0, 1);
		}
		catch (Exception e)
		{
			return false;
		}

		if (tmp[0] == 0)
			return false;

		return true;
	}

	public void readFully(InputStream is, byte[] dst, int off, int len)
	{
		int r, pos = 0;

		try
		{
			// One read may return fewer bytes than asked, so this loops until len bytes arrive; at
			// end of stream or on error it stops silently, leaving the rest of dst as it was.
			while (true)
			{
				r = is.read(dst, off + pos, len - pos);

				if (r == -1)
					return;

				pos += r;

				if (pos >= len)
					return;
			}
		}
		catch (Exception e)
		{
			return;
		}
	}

	public int readLittleEndian(InputStream is, int byteSize)
	{
		byte[] tmp = new byte[byteSize];
		int v, i;

		try
		{
			is.read(tmp, 0, byteSize);

			// Only the first byte is masked; later bytes shift in as signed values, so a later
			// byte of 0x80 or more makes the result negative. Example: bytes 0x34, 0x12 give 0x34
			// + (0x12 << 8) = 0x1234. With byteSize 1 the result is 0 to 255, and at end of stream
			// tmp stays zero, so the result is 0, not -1.
			v = tmp[0] & 0xff;

			for (i = 1; i < byteSize; ++i)
			{
				v += tmp[i] << (8 * i);
			}

			tmp = null;

			return v;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public String readString(InputStream is)
	{
		DataInputStream in = new DataInputStream(is);

		try
		{
			// readUTF expects a two-byte big-endian length followed by that many modified UTF-8
			// bytes.
			return in.readUTF();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public int readInt(InputStream is)
	{
		DataInputStream in = new DataInputStream(is);

		try
		{
			// Four big-endian bytes, unlike readLittleEndian; -1 on failure can't be told apart
			// from a stored -1.
			return in.readInt();
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	// all data is addressed by entry name
	public void loadEntryTable(String f)
	{
		try
		{
			InputStream is = openResource(f);

			// Header layout: one count byte, then for each entry a UTF name and a four-byte size;
			// the data blocks follow the header in the same order.
			entryCount = (short)readLittleEndian(is, 1);

			entryNames = new String[entryCount];
			entryRanges = new int[entryCount][2];

			int pos = 1;

			for (short n = 0; n < entryCount; ++n)
			{
				// read names and data sizes
				entryNames[n] = readString(is);
				// Each header entry takes 2 bytes of UTF length, the name bytes and 4 bytes of
				// size; the name's char count equals its byte count only for ASCII names.
				pos += 6 + entryNames[n].length();
				entryRanges[n][1] = readInt(is);
			}

			// Offsets are cumulative from the header end. Example: entries "a" size 10 and "bb"
			// size 20 give pos 1 + 7 + 8 = 16, so ranges [16,10] and [26,20]. The table needs at
			// least one entry, since the first row is written unconditionally.
			entryRanges[0][0] = pos;

			for (short n = 1; n < entryCount; ++n)
			{
				pos += entryRanges[n - 1][1];
				entryRanges[n][0] = pos;
			}

			is.close();
			is = null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void clearEntries()
	{
		entryCount = 0;
		entryNames = null;
		entryRanges = null;
	}

	public void loadImageTable()
	{
		loadEntryTable(resourceFiles[0]);
		imageCount = entryCount;
		imageNames = entryNames;
		imageRanges = entryRanges;

		System.out.println("imageCount = " + imageCount);
		// Only the scratch references are dropped; the image fields keep the arrays.
		clearEntries();
	}

	public void loadScriptTable()
	{
		loadEntryTable(resourceFiles[1]);
		scriptCount = entryCount;
		scriptNames = entryNames;
		scriptRanges = entryRanges;
		clearEntries();
	}

	public void initData()
	{
		loadImageTable();
		loadScriptTable();
	}

	public void initSound()
	{
		loadEntryTable(resourceFiles[2]);
		soundCount = entryCount;
		soundNames = entryNames;
		soundRanges = entryRanges;
		clearEntries();
	}

	public InputStream openResource(String file)
	{
		InputStream res = null;

		try
		{
			res = this.getClass().getResourceAsStream(file);
		}
		catch (Exception e)
		{}

		return res;
	}

	public Image readImage(InputStream is, int size)
	{
		Image img = null;
		byte[] data = new byte[size];

		try
		{
			readFully(is, data, 0, size);

			img = Image.createImage(data, 0, size);

			data = null;
		}
		catch (Exception e)
		{}

		return img;
	}

	public Image loadImage(String name)
	{
		Image img = null;
		InputStream is = null;

		try
		{
			is = openResource(resourceFiles[0]);

			// The file is reopened on each call, so the skip counts from its start and the offset
			// is absolute; a name not in the table returns null.
			for (short i = 0; i < imageCount; ++i)
			{
				if (imageNames[i].equals(name))
				{
					is.skip(imageRanges[i][0]);

					img = readImage(is, imageRanges[i][1]);
				}
			}
	
			is.close();
			is = null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return img;
	}

	// search for entry
	public InputStream openScriptEntry(String res, String entry)
	{
		InputStream is = null;

		try
		{
			is = openResource(res);

			System.out.println("inputstream = " + is);

			// The stream is returned positioned at the entry's data, or at the file start if the
			// name is absent, and the caller must close it. Offsets come from the script table, so
			// res must be the file that table was read from.
			for (short i = 0; i < scriptCount; ++i)
			{
				if (scriptNames[i].equals(entry))
				{
					System.out.println("head = " + scriptRanges[i][0]);

					is.skip(scriptRanges[i][0]);
				}
			}
		}
		catch (Exception e)
		{}

		return is;
	}

	public void selectScript(int index)
	{
		// Script entries are named "s" plus the number, e.g. index 3 opens "s3".
		scriptStream = openScriptEntry(resourceFiles[1], "s" + index);
	}

	public void runScriptOp()
	{
		byte[] groupRow, beeRow, sRow, toggleRow;
		boolean[] switchState, toggleState;

		// Each op is a one-byte code followed by its operands; codes with no case, including the 0
		// read at end of stream, consume nothing more and change nothing.
		switch (readLittleEndian(scriptStream, 1))
		{
			// map
			case 2: // bee group count
				gameCanvas.beeGroupCount = (byte)readLittleEndian(scriptStream, 1);
				break;

			case 3:
				// bee group row
				groupRow = new byte[5];

				for (byte i = 0; i < 5; ++i)
					groupRow[i] = (byte)readLittleEndian(scriptStream, 1);

				gameCanvas.beeGroupList.addElement(groupRow);
				break;

			case 4:
				// bee row
				beeRow = new byte[5];

				beeRow[0] = (byte)readLittleEndian(scriptStream, 1);
				beeRow[1] = (byte)readLittleEndian(scriptStream, 1);
				beeRow[2] = (byte)readLittleEndian(scriptStream, 1);
				beeRow[3] = (byte)readLittleEndian(scriptStream, 1);
				beeRow[4] = (byte)readLittleEndian(scriptStream, 1);

				gameCanvas.beeList.addElement(beeRow);
				break;

			case 5: // switch count
				// Opcodes 5 and 7 discard one byte before the count byte.
				readLittleEndian(scriptStream, 1);
				gameCanvas.switchCount = (byte)readLittleEndian(scriptStream, 1);
				break;

			case 6: // switch row
				sRow = new byte[11];
				// The state sits in a one-element array so a mutable object can be stored in the
				// Vector beside its row.
				switchState = new boolean[1];

				sRow[0] = (byte)readLittleEndian(scriptStream, 1);

				// A switch row takes 12 stream bytes: sRow[0], the state byte, then 10 more bytes
				// into sRow[1..10]; toggle rows below use the same layout.
				switchState[0] = readBoolean(scriptStream);

				for (byte i = 1; i < 11; ++i)
					sRow[i] = (byte)readLittleEndian(scriptStream, 1);

				gameCanvas.switchData.addElement(sRow);
				gameCanvas.switchStates.addElement(switchState);
				break;

			case 7: // toggle count
				readLittleEndian(scriptStream, 1);
				gameCanvas.toggleCount = (byte)readLittleEndian(scriptStream, 1);
				break;

			case 8: // toggle row
				toggleRow = new byte[11];
				toggleState = new boolean[1];

				toggleRow[0] = (byte)readLittleEndian(scriptStream, 1);

				toggleState[0] = readBoolean(scriptStream);

				for (byte i = 1; i < 11; ++i)
					toggleRow[i] = (byte)readLittleEndian(scriptStream, 1);

				gameCanvas.toggleData.addElement(toggleRow);
				gameCanvas.toggleStates.addElement(toggleState);
				break;

			case 9: // portal count
				gameCanvas.portalCount = (byte)readLittleEndian(scriptStream, 1);
				break;

			case 10: // portal row
				// Portal rows are 14 raw bytes with no state.
				sRow = new byte[14];

				for (short i = 0; i < 14; ++i)
					sRow[i] = (byte)readLittleEndian(scriptStream, 1);

				gameCanvas.portalList.addElement(sRow);
				break;

			case 11:
				scriptRunning = false;
				break;
		}
	}

	public void loadMapData(int index)
	{
		// Map entries live in the script file, named by number plus ".txt", e.g. "4.txt".
		InputStream is = openScriptEntry(resourceFiles[1], index + ".txt");

		// 324 = 18 × 18 cells; the entry holds the background grid followed by the object grid.
		byte[] tiles = new byte[324];
		byte[] overlay = new byte[324];

		try {
			readFully(is, tiles, 0, 324);
			readFully(is, overlay, 0, 324);
			is.close();
		} catch (Exception e) {}

		for (short i = 0; i < 18 * 18; ++i)
		{
			// These flags are only ever set true here, never cleared.
			switch (overlay[i]) {
			case 43:
			case 46:
			case 47:
			case 48:
				gameCanvas.hasBees = true;
				break;
			}

			switch (tiles[i]) {
			case 29:
			case 30:
				gameCanvas.hasSwitches = true;
				break;

			case 37:
				gameCanvas.hasPortals = true;
				break;
			}

			// Row-major: i = 40 lands at row 2, column 4.
			gameCanvas.mapBg[i / 18][i % 18] = tiles[i];
			gameCanvas.mapObjects[i / 18][i % 18] = overlay[i];
		}
	}

	public void closeScript()
	{
		try {
			if (scriptStream != null) {
				scriptStream.close();
				scriptStream = null;
			}
		} catch (IOException e)  { e.printStackTrace(); }
	}

	public Vector wrapText(String in, Font chFont, int chWidth, String delim)
	{
		Vector wordArray = new Vector();

		String control = "";
		int indexL = 1;
		int increment;
		// end of the previous line, used as the starting guess for the next one
		int index = 1;
		int counter = 0;

		try
		{
			while (in.equals("") == false)
			{
				// A newline ends the line only if the text before it fits; a newline at index 0
				// takes the else branch with index 0, so an empty line is added and the newline
				// stripped.
				indexL = in.indexOf("\n");
				if (indexL > 0)
				{
					control = in.substring(0, indexL);

					if (chFont.stringWidth(control) > chWidth)
						indexL = -1;
				}

				if (indexL == -1)
				{
					// When the previous line's end already passes the text's end and the whole
					// rest fits, the rest becomes the last line.
					if (index > in.length() && chFont.stringWidth(in) <= chWidth) {
						index = in.length();
					}
					else {
						// The search starts from the previous line's length, cut to the text's
						// length, and steps up or down until the prefix fits but one more
						// character would not.
						index = Math.min(index, in.length());
						if (chFont.stringWidth(in.substring(0, index)) > chWidth)
							increment = -1;
						else
							increment = 1;
						
						if (index < in.length() || increment == -1)
							do {
								if ((chFont.stringWidth(in.substring(0, index)) <= chWidth) && (chFont.stringWidth(in.substring(0, index + 1)) > chWidth))
									break;	
								index += increment;
							} while (index != in.length());
					}

					// Example with delim " " and "hello world" where "hello wo" (index 8) is the
					// widest fit: scanning back checks 'o', 'w', then ' ' at index 6, so the line
					// is "hello " and "world" carries on.
					if (delim.equals("") == false) {
						counter = index;
						if (index < in.length()) {
							do {
								if (delim.indexOf(in.substring(index - 1, index)) != -1)
									break;
							} while (--index != 0);

							// no delimiter found, keep the width-based break
							if (index == 0)
								index = counter;
						}
					}
				}
				else
				{
					index = indexL;
				}

				wordArray.addElement(in.substring(0, index));

				if (index == in.length())
					in = "";
				else {
					in = in.substring(index);

					// Drops the newline that ended this line so the next line doesn't begin with
					// it.
					if (in.substring(0, 1).equals("\n")) {
						in = in.substring(1);
					}
				}
			}
		}
		catch (Exception e)
		{
			// On an exception the lines wrapped so far are still returned.
			System.out.println("wrapText: " + e);
		}

		return wordArray;
	}

	public byte[] encodeString(String s)
	{
		byte[] buf = null;

		try
		{
			ByteArrayOutputStream baOut = new ByteArrayOutputStream();
			DataOutputStream dOut = new DataOutputStream(baOut);

			// writeUTF adds a two-byte length prefix, the form decodeString and readString read
			// back; the method returns null on failure.
			dOut.writeUTF(s);

			buf = baOut.toByteArray();

			baOut.close();
			dOut.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return buf;
	}

	public String decodeString(byte[] buffer) {
		String str = null;

		try
		{
			ByteArrayInputStream baIn = new ByteArrayInputStream(buffer);
			DataInputStream dIn = new DataInputStream(baIn);
			str = dIn.readUTF();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return str;
	}

	public void openRanking()
	{
		savedSlots = new String[2];

		try
		{
			// Passing true creates the store if it doesn't exist.
			recordStore = RecordStore.openRecordStore(recordStoreName, true);

			if (hasRecords())
			{
				// read existing records
				for (byte i = 0; i < slotCount; i++)
				{
					// Record ids start at 1, so slot i is record i + 1.
					savedSlots = readRecord(i + 1);
				}
			}
			else
			{
				// create new records
				for (byte i = 0; i < slotCount; i++)
				{
					// A store with fewer than five records gets five default slots appended.
					addRecord(defaultSlots[i]);
				}
			}
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
	}

	public boolean hasRecords()
	{
		try
		{
			if (recordStore.getNumRecords() < 5)
				return false;
			else
				return true;
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
			// On an error this reports records present, so openRanking adds no defaults.
			return true;
		}
	}

	public void addRecord(String data)
	{
		try
		{
			byte[]  buf = encodeString(data);

			recordStore.addRecord(buf, 0, buf.length);
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public String[] readRecord(int id)
	{
		String[] strArr = null;

		try
		{
			strArr = new String[2];

			String r1 = decodeString(recordStore.getRecord(id));
			// Splits at the first '&' into name and score; on failure the array may hold nulls.
			strArr[0] = splitPair(r1)[0];
			strArr[1] = splitPair(r1)[1];

			r1 = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return strArr;
	}

	public void writeRecord(int id, String data)
	{
		try
		{
			byte[] buf = encodeString(data);

			recordStore.setRecord(id, buf, 0, buf.length);
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public String[] splitPair(String arg)
	{
		String[] strArr = new String[2];

		int arglen = arg.length();
		int pairIndex = arg.indexOf("&", 0);

		// arg must contain '&'; e.g. "abc&120" gives "abc" and "120", and only the first '&'
		// splits.
		strArr[0] = arg.substring(0, pairIndex);
		strArr[1] = arg.substring(pairIndex + 1, arglen);

		return strArr;
	}

	public void updateScores(String playerName)
	{
		// Six rows: the five stored slots plus the new entry.
		String[][] slotArr = new String[6][2];

		int[] tempArr = new int[6];

		for (byte i = 0; i < 5; i++)
		{
			slotArr[i] = readRecord(i + 1);
		}

		// add player new score
		slotArr[5] = splitPair(playerName);

		// extract scores
		for (byte i = 0; i < 6; i++)
		{
			// Every score must be a decimal integer, and playerName must be in name&score form.
			tempArr[i] = Integer.parseInt(slotArr[i][1]);
		}

		String[] strTmp;

		for (byte i = 0; i < 6; i++)
		{
			for (byte j = 0; j < 6; j++)
			{
				// Comparing every i with every j and swapping when i holds the larger score leaves
				// scores in descending order, with each name moving with its score.
				if (tempArr[i] > tempArr[j])
				{
					int tmp = tempArr[i];
					tempArr[i] = tempArr[j];
					tempArr[j] = tmp;
					
					strTmp = slotArr[i];
					slotArr[i] = slotArr[j];
					slotArr[j] = strTmp;
				}
			}
		}

		String[] newRecord = new String[6];

		for (byte i = 0; i < 6; i++)
		{
			newRecord[i] = slotArr[i][0] + "&" + slotArr[i][1];
			System.out.println(newRecord[i]);
		}

		// Only the top five are written back and the lowest drops. Example: stored 50, 40, 30, 20,
		// 10 with a new 35 writes 50, 40, 35, 30, 20.
		for (byte i = 0; i < 5; i++) {
			writeRecord(i + 1, newRecord[i]);
		}
	}
}
