/*
 * Adapts p4java logging to the application's Commons Logging log while still feeding an optional
 * inner callback. Every event goes to the inner callback first and then to LOG. wrapperOnce keeps
 * a wrapper from being wrapped again, which would log each event twice. The trace level reported
 * to p4java is raised when trace logging is enabled here.
 */
package com.welvitro.scm.impl.perforce;

import com.perforce.p4java.server.callback.ILogCallback;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Forwards p4java log callbacks to an optional inner callback and to the normal log.
 */
public class P4JavaLogCallbackWrapper implements ILogCallback {

	private final ILogCallback inner;

	/**
	 * Returns the argument unchanged if it is already a wrapper. Otherwise it creates a new
	 * wrapper, which may have a null inner callback.
	 */
	static final P4JavaLogCallbackWrapper wrapperOnce(
			ILogCallback inner) {
		P4JavaLogCallbackWrapper P4JavaLogCallbackWrapper;
		if( inner instanceof P4JavaLogCallbackWrapper ) {
			P4JavaLogCallbackWrapper = (P4JavaLogCallbackWrapper)inner;
		} else {
			P4JavaLogCallbackWrapper = new P4JavaLogCallbackWrapper(inner);
		}
		return P4JavaLogCallbackWrapper;
	}
	
	private P4JavaLogCallbackWrapper( ILogCallback inner ) {
		this.inner = inner;
	}
	
	@Override
	public LogTraceLevel getTraceLevel() {
		// A null inner callback counts as NONE. An inner level of ALL always wins, and otherwise
		// enabled trace logging raises the level to SUPERFINE. For example, inner NONE with trace
		// on gives SUPERFINE, and with trace off gives NONE.
		LogTraceLevel innerLevel = inner==null?LogTraceLevel.NONE:inner.getTraceLevel();
		if( innerLevel == LogTraceLevel.ALL ) {
			return innerLevel;
		}
		if( LOG.isTraceEnabled() ) {
			return LogTraceLevel.SUPERFINE;
		} else {
			return innerLevel;
		}
	}

	@Override
	public void internalError(String errorString) {
		if( inner != null ) {
			inner.internalError(errorString);
		}
		LOG.error(errorString);
	}

	@Override
	public void internalException(Throwable thr) {
		if( inner != null ) {
			inner.internalException(thr);
		}
		// The Throwable is logged as the message object, not as a separate cause argument.
		LOG.error(thr);
	}

	@Override
	public void internalInfo(String infoString) {
		if( inner != null ) {
			inner.internalInfo(infoString);
		}
		LOG.info(infoString);
	}

	@Override
	public void internalStats(String statsString) {
		if( inner != null ) {
			inner.internalStats(statsString);
		}
		LOG.debug(statsString);
	}

	@Override
	public void internalTrace(LogTraceLevel traceLevel, String traceMessage) {
		if( inner != null ) {
			inner.internalTrace(traceLevel, traceMessage);
		}
		// The check avoids building the message string when trace logging is off. The inner
		// callback is still called either way.
		if( LOG.isTraceEnabled() ) {
			LOG.trace(traceLevel.toString() +": "+traceMessage);
		}
	}

	@Override
	public void internalWarn(String warnString) {
		if( inner != null ) {
			inner.internalWarn(warnString);
		}
		LOG.warn(warnString);
	}
	
	/**
	 * A static final field, so it is set at class initialization before any instance method can
	 * use it, even though it is declared last.
	 */
	private static final Log LOG = LogFactory.getLog(P4JavaLogCallbackWrapper.class);
}
