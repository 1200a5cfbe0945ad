package com.welvitro.streams;

import java.io.IOException;

import org.apache.commons.logging.Log;

/**
 * Logs each object read from the inner stream, at debug level.
 */
public class LoggedTypedInputStream<E> extends AbstractWrappedTypedInputStream<E> {
	private final Log log;

	public LoggedTypedInputStream(ITypedInputStream<E> inner, Log log) {
		super(inner);
		this.log = log;
	}

	@Override
	public E read() throws IOException {
		E obj = super.read();
		if (obj != null && log.isDebugEnabled()) {
			log.debug(obj);
		}
		return obj;
	}
}
