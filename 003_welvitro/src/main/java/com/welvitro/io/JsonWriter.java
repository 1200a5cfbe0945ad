/*
 * Writes JSON-like text to a Writer through a sequence of start, key, value and end calls,
 * indenting two spaces for each open object or array. The field last records the kind of token
 * written before, and prepareToWrite uses it to decide on a comma and a newline before each new
 * token. Inside objects, callers must alternate keys and values themselves. printObject,
 * printArray and printAny make the same calls recursively from maps, lists and arrays.
 */
package com.welvitro.io;

import com.welvitro.util.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class JsonWriter {

	private Writer output;
	private int tabCount = 0;

	private enum State {
		NONE, KEY, VALUE
	}

	/**
	 * Starts as KEY so that the very first token gets neither a comma nor a newline.
	 */
	private State last = State.KEY;

	public JsonWriter(Writer writer) {
		output = writer;
	}

	public JsonWriter(OutputStream outputStream) {
		this(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
	}

	public void flush() throws IOException {
		output.flush();
	}

	public void close() throws IOException {
		output.close();
	}

	public void printObjectStart() throws IOException {
		prepareToWrite(false);
		output.write("{");
		tabCount++;
		last = State.NONE;
	}

	public void printPropertyKey(String key) throws IOException {
		prepareToWrite(false);
		// The key is written as given, without quoting; printObject encodes keys before calling
		// this, but printProperty passes them unchanged.
		output.write(key);
		output.write(" : ");
		last = State.KEY;
	}

	public void printObjectEnd() throws IOException {
		// Decremented before prepareToWrite so the closing brace is indented one level less than
		// the entries; for example, start, printProperty("a", 1), end writes "{", then "\n  a :
		// 1", then "\n}".
		tabCount--;
		prepareToWrite(true);
		output.write("}");
		last = State.VALUE;
	}

	public void printObject(Map<?, ?> map) throws IOException {
		printObjectStart();
		for (Map.Entry<?, ?> property : map.entrySet()) {
			Object key = property.getKey();
			if (key == null) {
				throw new IllegalArgumentException("Null keys not allowed in map");
			}
			printPropertyKey(Strings.encodeJsStringInScript(key.toString()));
			printAny(property.getValue());
		}
		printObjectEnd();
	}

	public void printArrayStart() throws IOException {
		prepareToWrite(false);
		output.write("[");
		tabCount++;
		last = State.NONE;
	}

	public void printArrayEnd() throws IOException {
		tabCount--;
		prepareToWrite(true);
		output.write("]");
		last = State.VALUE;
	}

	public void printArray(Object[] array) throws IOException {
		printArray(Arrays.asList(array));
	}

	public void printArray(List<?> list) throws IOException {
		printArrayStart();
		for (Object object : list) {
			printAny(object);
		}
		printArrayEnd();
	}

	public void printValueRaw(String value) throws IOException {
		prepareToWrite(false);
		output.write(value);
		last = State.VALUE;
	}

	public void printProperty(String key, String value) throws IOException {
		printPropertyKey(key);
		printValue(value);
	}

	public void printProperty(String key, boolean value) throws IOException {
		printPropertyKey(key);
		printValue(value);
	}
	
	public void printProperty(String key, int value) throws IOException {
		printPropertyKey(key);
		printValue(value);
	}

	public void printValue(String value) throws IOException {
		if (value == null) {
			printValueRaw("null");
		} else {
			printValueRaw(Strings.encodeJsStringInScript(value));
		}
	}

	public void printValue(Boolean value) throws IOException {
		printValueRaw(value.toString());
	}

	public void printValue(Number value) throws IOException {
		printValueRaw(value.toString());
	}

	/**
	 * Map and List are tested before the scalar types, and null falls into the String branch, so
	 * it is written as null.
	 */
	private void printAny(Object any) throws IOException {
		if (any instanceof Map) {
			printObject((Map<?, ?>) any);
		} else if (any instanceof List) {
			printArray((List<?>) any);
		} else if (any instanceof Number) {
			printValue((Number) any);
		} else if (any instanceof Boolean) {
			printValue((Boolean) any);
		} else if (any instanceof String || (any == null)) {
			printValue((String) any);
		} else if (any.getClass().isArray()) {
			printArray((Object[]) any);
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * The end flag suppresses the comma but not the newline, so an empty object becomes "{", a
	 * newline, the indent and "}". After a KEY nothing is written, which keeps the value on the
	 * key's line.
	 */
	private void prepareToWrite(boolean end) throws IOException {
		if (last == State.VALUE && !end) {
			output.write(",");
		}
		if (last == State.VALUE || last == State.NONE) {
			output.write("\n");
			for (int k = 0; k < tabCount; k++) {
				output.write("  ");
			}
		}
	}

}
