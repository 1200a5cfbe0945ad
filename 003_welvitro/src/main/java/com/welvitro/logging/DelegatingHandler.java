package com.welvitro.logging;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * A log handler that passes records on to another handler.
 */
public class DelegatingHandler extends Handler {
	private final Handler delegate;

	public DelegatingHandler(Handler delegate) {
		this.delegate = delegate;
	}

	@Override
	public void publish(LogRecord record) {
		delegate.publish(record);
	}

	@Override
	public void flush() {
		delegate.flush();
	}

	@Override
	public void close() {
		delegate.close();
	}
}
