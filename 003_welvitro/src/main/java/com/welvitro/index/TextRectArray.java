package com.welvitro.index;

import com.welvitro.util.Strings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds a series of rectangles positioned in a coordinate space, together with
 * the text of each rectangle.  TextRect glyphs are generated on demand from the
 * stored text and coordinates.
 */
public class TextRectArray {
	
	private static final Log LOG = LogFactory.getLog(TextRectArray.class);
	private static final char signature = 0x3039;
	/**
	 * Shared by every instance for the life of the class, so a given code point always maps to the
	 * same char, and mappedCharsSet keeps two code points from sharing one char.
	 */
	private static final Map<Integer, Character> codePointToCharMap = new HashMap<>();
	private static final Set<Character> mappedCharsSet = new HashSet<>();
	
	StringBuilder text;
	int size;
	
	int capacity;
	int[] starts;
	float[] xs;
	float[] ys;
	float[] ws;
	float[] hs;
	
	int initialCapacity = 1024;

	private static final String LIGATURE_FF = "ff";
	private static final String LIGATURE_FI = "fi";
	private static final String LIGATURE_FL = "fl";
	private static final String LIGATURE_FFI = "ffi";
	private static final String LIGATURE_FFL = "ffl";

	private static boolean isTeXLigature(String text) {
		return LIGATURE_FF.equalsIgnoreCase(text) ||
			LIGATURE_FI.equalsIgnoreCase(text) ||
			LIGATURE_FL.equalsIgnoreCase(text) ||
			LIGATURE_FFI.equalsIgnoreCase(text) ||
			LIGATURE_FFL.equalsIgnoreCase(text);
	}
	/**
	 * Only the exact lowercase forms are replaced; an uppercase variant that passed isTeXLigature
	 * falls through and is returned unchanged.
	 */
	private static String teXLigatureToChar(String text) {
		switch (text) {
			case LIGATURE_FF: //ﬀ U+FB00
				return String.valueOf('\uFB00');
			case LIGATURE_FI: //ﬁ U+FB01
				return String.valueOf('\uFB01');
			case LIGATURE_FL: //ﬂ U+FB02
				return String.valueOf('\uFB02');
			case LIGATURE_FFI: //ﬃ U+FB03
				return String.valueOf('\uFB03');
			case LIGATURE_FFL: //ﬄ U+FB04
				return String.valueOf('\uFB04');
		}
		return text;
	}
	public TextRectArray(){
		size = 0;
		text = new StringBuilder(initialCapacity);
		capacity = initialCapacity;
		starts = new int[capacity];
		xs = new float[capacity];
		ys = new float[capacity];
		ws = new float[capacity];
		hs = new float[capacity];
	}
	
	public void add(TextRect rect) {
		String rectText = rect.getText();
		// A null or empty text records no element at all, so starts stays strictly increasing in
		// add order.
		if(Strings.isNullOrEmpty(rectText)) {
			return; // throw it away
		}
		if(size == capacity) {
			grow();
		}
		int textLength = text.length();
		// The element's text runs from here up to the next element's start, or to the end of text
		// for the last one.
		starts[size] = textLength;
		xs[size] = rect.getX();
		ys[size] = rect.getY();
		ws[size] = rect.getW();
		hs[size] = rect.getH();
		size++;
		int rectTextLength = rectText.length();
		if(rectTextLength > 1){
			if(isTeXLigature(rectText)) {
				rectText = String.valueOf(teXLigatureToChar(rectText));
				rectTextLength = rectText.length();
			}
		}
		int rectTextCodePointCount = rectText.codePointCount(0, rectTextLength - 1);
		if(rectTextCodePointCount == 0){
			text.append(rectText);
		}else{
			Character charToAppend;
			for(int i = 0; i < rectTextLength; i ++){
				int codePoint = rectText.codePointAt(i);
				// code points outside the BMP are replaced by a unique random char
				if(codePoint > 0x00FFFF){
					if(codePointToCharMap.containsKey(codePoint)) {
						charToAppend = codePointToCharMap.get(codePoint);
					} else {
						Character randomChar = null;
						while (randomChar == null) {
							// Letters only, drawn from 0 to 0xFFFF; the loop retries until it
							// finds a char not already given to another code point.
							String randomCharString = RandomStringUtils.random(1, 0,
								0xFFFF, true, false, null);
							if (randomCharString.length() == 0) {
								continue;
							}
							randomChar = randomCharString.charAt(0);
							if (mappedCharsSet.contains(randomChar)) {
								randomChar = null;
								continue;
							}

							mappedCharsSet.add(randomChar);
							codePointToCharMap.put(codePoint, randomChar);
						}
						charToAppend = randomChar;
					}
					text.append(charToAppend);
				} else {
					text.append((char) codePoint);
				}
				// Skips the low surrogate that codePointAt has already consumed.
				i += Character.charCount(codePoint) - 1;
			}
		}
	}
	
	private void grow() {
		// The floor of 16 lets an empty, trimmed array grow: 0 becomes 32, and 1024 becomes 2048.
		// Text needs no resize because the StringBuilder grows by itself.
		int newCap = Math.max(capacity, 16) * 2;
		// Doubling past 2^30 wraps the int to a negative value.
		if(newCap <= 0){
			throw new IllegalStateException("this isn't meant to handle so many, currently " + size);
		}
		// make new arrays
		starts = Arrays.copyOf(starts, newCap);
		xs = Arrays.copyOf(xs, newCap);
		ys = Arrays.copyOf(ys, newCap);
		ws = Arrays.copyOf(ws, newCap);
		hs = Arrays.copyOf(hs, newCap);
		capacity = newCap;
	}

	public void trim(){
		text.trimToSize();
		starts = Arrays.copyOf(starts, size);
		xs = Arrays.copyOf(xs, size);
		ys = Arrays.copyOf(ys, size);
		ws = Arrays.copyOf(ws, size);
		hs = Arrays.copyOf(hs, size);
		capacity = size;
	}

	public void writeTo(OutputStream output) throws IOException {
		BufferedOutputStream bout = new BufferedOutputStream(output);
		TextRectArrayWriterHelper writer = new TextRectArrayWriterHelper(bout);
		// Layout: signature char, size, size start ints, then xs, ys, ws and hs as size floats
		// each, then the text length and its chars. Everything is big-endian, matching the
		// ByteBuffer default that readFrom uses.
		writer.writeChar(signature);
		writer.writeInt(size);
		char[] textChars = new char[text.length()];
		text.getChars(0, text.length(), textChars, 0);

		for(int i = 0; i < size; i++){
			writer.writeInt(starts[i]);
		}
		// Must run before writeFloatArray: each buffer holds exactly size floats, and a longer
		// array would overflow it.
		trim();
		writeFloatArray(xs, bout);
		writeFloatArray(ys, bout);
		writeFloatArray(ws, bout);
		writeFloatArray(hs, bout);
		writer.writeInt(text.length());
		for(int i = 0; i < textChars.length; i++){
			writer.writeChar(textChars[i]);
		}
		bout.flush();
	}

	/**
	 * Serializes the floats into binary and writes using the provided BufferedOutputStream
	 * @param array           float[] array
	 * @param out             BufferedOutputStream
	 * @throws IOException    thrown when IO error occurs
	 */
	private void writeFloatArray(float[] array, BufferedOutputStream out) throws IOException{
		ByteBuffer bytes = ByteBuffer.allocate(size * Float.BYTES);
		bytes.asFloatBuffer().put(FloatBuffer.wrap(array));
		out.write(bytes.array());
	}

	/**
	 * Reads streamed data into TextRect array format with text and float coordinate data
	 * @param input            InputStream
	 * @throws IOException     thrown when IO error occurs
	 */
	public void readFrom(InputStream input) throws IOException {
		BufferedInputStream bin = new BufferedInputStream(input);
		TextRectArrayReader reader = new TextRectArrayReader(bin);
		// Consumes the leading signature char.
		reader.readChar();
		int previousSize = size;
		size = reader.readInt();
		int[] starts;
		float[] xs, ys, ws, hs;
		StringBuilder text;
		try {
			// Keeps size * 4 within int range for the byte arrays allocated below.
			if(size < 0 || size > Integer.MAX_VALUE / Math.max(Integer.BYTES, Float.BYTES)){
				throw new IOException(INVALID_CHUNK_SIZE_ERROR);
			}
			starts = readIntArray(bin);
			xs = readFloatArray(bin);
			ys = readFloatArray(bin);
			ws = readFloatArray(bin);
			hs = readFloatArray(bin);
			int textSize = reader.readInt();
			// Keeps textSize * 2 within int range for the byte array in readText.
			if(textSize < 0 || textSize > Integer.MAX_VALUE / Character.BYTES){
				throw new IOException(INVALID_CHUNK_SIZE_ERROR);
			}
			text = readText(textSize, bin);
		} catch(Throwable e) {
			// The read helpers take the new size from the field, so the old one is put back.
			size = previousSize;
			throw e;
		}
		// The arrays and text replace the fields only after every read has succeeded.
		capacity = size;
		this.starts = starts;
		this.xs = xs;
		this.ys = ys;
		this.ws = ws;
		this.hs = hs;
		this.text = text;
		// Closing the buffered stream also closes the caller's input.
		bin.close();
		sortElementsByCoordinates();
	}

	/**
	 * Words coordinate vertical margin of error for determining whether they are on the same line
	 */
	private static final float ERR = 1e-5F;

	public void sortElementsByCoordinates(){
		// Takes its count from xs.length, which equals size after readFrom or trim.
		int size = xs.length;
		CoordinateSortHelper[] coordinateArray = new CoordinateSortHelper[size];
		for(int i = 0; i < size; i++){
			// Each element carries its own text, which is empty past the recorded size.
			coordinateArray[i] = new CoordinateSortHelper(xs[i], ys[i], ws[i], hs[i], i < this.size ? at(i).getText() : "");
		}
		Arrays.sort(coordinateArray, new Comparator<CoordinateSortHelper>() {
			@Override
			public int compare(CoordinateSortHelper c1, CoordinateSortHelper c2) {
				if(c2 == null){
					return 1;
				}
				// Ascending y; ys closer than ERR are treated as one line and ordered by x.
				if(Math.abs(c1.y - c2.y) < ERR){
					return Float.compare(c1.x, c2.x);
				} else if(c1.y > c2.y){
					return 1;
				} else {
					return -1;
				}
			}
		});

		StringBuilder textRestored = new StringBuilder();
		for (int i = 0; i < size; i++){
			xs[i] =  coordinateArray[i].x;
			ys[i] = coordinateArray[i].y;
			ws[i] = coordinateArray[i].w;
			hs[i] = coordinateArray[i].h;
			starts[i] = textRestored.length();
			textRestored.append(coordinateArray[i].glyph);
		}
		text = textRestored;
	}

	/**
	 * Bundles one element's fields so that a single sort permutes all the parallel arrays
	 * together.
	 */
	private static class CoordinateSortHelper {
		float x;
		float y;
		float w;
		float h;
		String glyph;

		public CoordinateSortHelper(float x, float y, float w, float h, String glyph){
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.glyph = glyph;
		}
	}

	/**
	 * Reads the text from the stream in Java UNICODE format
	 * @param textSize             int, number of characters in this text sources
	 * @param in                   BufferedInputStream to read from
	 * @return                     StringBuilder reconstructed
	 * @throws IOException         thrown when IO error occurs
	 */
	private StringBuilder readText(int textSize, BufferedInputStream in) throws IOException{
		byte[] bytes = new byte[textSize * Character.BYTES];
		new DataInputStream(in).readFully(bytes);
		ByteBuffer buff = ByteBuffer.wrap(bytes);
		return new StringBuilder(buff.asCharBuffer());
	}

	/**
	 * Reads an int[] array from binary
	 * @param in                  BufferedInputStream
	 * @return                    The reconstructed array
	 * @throws IOException        thrown when IO error occurs
	 */
	private int[] readIntArray(BufferedInputStream in) throws IOException{
		byte[] bytes = new byte[size * Integer.BYTES];
		new DataInputStream(in).readFully(bytes);
		ByteBuffer buff = ByteBuffer.wrap(bytes);
		IntBuffer ibuff = buff.asIntBuffer();
		int[] array = new int[size];
		ibuff.get(array);
		return array;
	}

	/**
	 * Reads a float[] array from binary
	 * @param in            BufferedInputStream
	 * @return              The reconstructed array
	 * @throws IOException  thrown when IO error occurs
	 */
	private float[] readFloatArray(BufferedInputStream in) throws IOException{
		byte[] bytes = new byte[size * Float.BYTES];
		new DataInputStream(in).readFully(bytes);
		ByteBuffer buff = ByteBuffer.wrap(bytes);
		float[] array = new float[size];
		FloatBuffer fbuff = buff.asFloatBuffer();
		fbuff.get(array);
		return array;
	}

	public int length(){
		return size;
	}
	
	public TextRect at(int index) {
		int textLength = text.length();
		// Clamping both ends keeps substring in range, yielding an empty string rather than
		// throwing.
		int textStop = (index == size - 1) ? textLength : starts[index + 1];
		if(textStop > textLength) {
			textStop = textLength;
		}
		int textStart = starts[index];
		if(textStart > textStop) {
			textStart = textStop;
		}
		String glyphish = text.substring(textStart, textStop);
		return new TextRect(glyphish, xs[index], ys[index], ws[index], hs[index]);
	}

	public int find(int offset, String sub){
		int loc = text.indexOf(sub, offset);
		if(loc < 0){
			return -1;
		}
		// we have a text location, but that has little use in the context
		// to find a component of that text.  But we can find the component
		// which starts at or before the given location.  It might be the same location.
		// it could also be the absolute first character location which can only
		// be start 0
		int pos = Arrays.binarySearch(starts, 0, size, loc);
		if(pos < 0){
			return -pos - 2;
		}
		return pos;
	}

	/**
	 * Helper class for "writing" data to binary
	 */
	static class TextRectArrayWriterHelper{
		private BufferedOutputStream out;

		TextRectArrayWriterHelper(BufferedOutputStream out){
			this.out = out;
		}

		/**
		 * Writes the Java UNICODE char represented as a 2-byte long to the BufferedOutputStream
		 * @param ch               char to write
		 * @throws IOException     thrown when IO error occurs
		 */
		public void writeChar(char ch) throws IOException{
			// High byte first, so the result can be read as a big-endian char.
			byte highByte = (byte)(ch >> 8);
			byte lowByte = (byte)ch;
			out.write(highByte); out.write(lowByte);
		}

		/**
		 * Writes the int represented as a 4-byte long to the BufferedOutputStream
		 * @param num
		 * @throws IOException
		 */
		public void writeInt(int num)throws IOException{
			byte firstByte = (byte) (num >> 24);
			byte secondByte = (byte)(num >> 16);
			byte thirdByte = (byte)(num >> 8);
			byte fourthByte = (byte)num;
			out.write(firstByte); out.write(secondByte); out.write(thirdByte);out.write(fourthByte);
		}

		/**
		 * Writes a String to the BufferedOutputStream
		 * @param text            String to write
		 * @throws IOException    thrown when IO error occurs
		 */
		public void writeText(String text) throws IOException{
			for(int i = 0; i < text.length(); i++){
				writeChar(text.charAt(i));
			}
		}
	}

	/**
	 * Helper class for reading from a stream
	 */
	static class TextRectArrayReader {
		private BufferedInputStream stream;

		public TextRectArrayReader(BufferedInputStream stream){
			this.stream = stream;
		}

		int nextByte() throws IOException {
			return stream.read();
		}

		/**
		 * Reads the next Java UNICODE char on the stream
		 * @return                char
		 * @throws IOException    thrown when IO error occurs
		 */
		char readChar() throws IOException {
			int highByte = nextByte(), lowByte = nextByte();
			// A read() of -1 means the stream ended mid-value.
			if(highByte < 0 || lowByte < 0){
				throw new IOException(UNEXPECTED_CHUNK_EOF_ERROR);
			}
			return (char)(highByte << 8 | lowByte);
		}

		/**
		 * Reads the next 4 bytes of the string from the stream
		 * @return                an integer value from highest byte to lowest byte
		 * @throws IOException    thrown when IO error occurs
		 */
		int readInt()throws IOException{
			int firstByte = nextByte(), secondByte = nextByte(), thirdByte = nextByte(), fourthByte = nextByte();
			if(firstByte < 0 || secondByte < 0 || thirdByte < 0 || fourthByte < 0){
				throw new IOException(UNEXPECTED_CHUNK_EOF_ERROR);
			}
			// Each byte is 0..255, so ORing the shifted bytes needs no masking; the first byte
			// supplies the sign.
			return firstByte << 24 | secondByte << 16 | thirdByte << 8 | fourthByte;
		}
	}

	private static final String UNEXPECTED_CHUNK_EOF_ERROR = "Unexpected eof reading document text information";
	private static final String INVALID_CHUNK_SIZE_ERROR = "Invalid size reading document text information";
}
