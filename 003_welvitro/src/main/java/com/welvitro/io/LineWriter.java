/*
 * Writes each string followed by a fixed separator to a Writer and flushes after every write.
 * close drops the Writer, so later writes and closes do nothing; write returns false in both
 * cases.
 */
package com.welvitro.io;

import com.welvitro.streams.ITypedOutputStream;

import java.io.IOException;
import java.io.Writer;

public class LineWriter implements ITypedOutputStream<String> {
	
	public Writer stream;
	public String between;
	
	public LineWriter(Writer backingStream, String lineEnd){
		stream = backingStream;
		between = lineEnd;
	}

	@Override
	public void close() throws IOException{
		if(stream == null){
			return;
		}
		stream.close();
		stream = null;
	}

	@Override
	public boolean write(String obj) throws IOException {
		if(stream == null){
			return false;
		}
		stream.append(obj).append(between).flush();
		return false;
	}
	
}
