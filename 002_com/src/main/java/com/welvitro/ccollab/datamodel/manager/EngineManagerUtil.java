/*
 * Wraps an IEngineManager so callers either get a valid Engine or a checked
 * EngineAcquisitionException. getEngine acquires an engine, rejects a null or invalid one, and
 * logs each outcome. An invalid engine is put back with false before the throw. An engine handed
 * out by getEngine goes back through saveAndRelease, which saves it and puts it back with true, or
 * through release, which puts it back with false.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.datamodel.Engine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EngineManagerUtil {
	public static final Log log = LogFactory.getLog(EngineManagerUtil.class);

	private final IEngineManager engineManager;

	/**
	 * Thrown when no valid engine could be acquired.
	 */
	public static class EngineAcquisitionException extends Exception {
		public EngineAcquisitionException() {
		}

		public EngineAcquisitionException(Throwable cause) {
			super(cause);
		}
	}

	public EngineManagerUtil(IEngineManager engineManager) {
		this.engineManager = engineManager;
	}

	/**
	 * Any exception from acquire is logged and rethrown as the cause of an
	 * EngineAcquisitionException, so callers handle a single checked type.
	 */
	public Engine getEngine() throws EngineAcquisitionException {
		Engine engine;
		try {
			engine = engineManager.acquire();
		} catch (Exception e) {
			log.error("Can't get engine", e);
			throw new EngineAcquisitionException(e);
		}
		if (engine == null) {
			log.error("Engine is null");
			throw new EngineAcquisitionException();
		} else if (!engine.isValid()) {
			// The exception carries no engine, so the caller can never release it; the invalid
			// engine is handed back to the manager here, before throwing.
			engineManager.putBack(engine, false);
			log.error(engine.toString() + " is not valid");
			throw new EngineAcquisitionException();
		}
		log.debug("Successfully acquired " + engine);
		return engine;
	}

	public void saveAndRelease(Engine engine) {
		log.debug("Saving and relesing " + engine);
		// saveAll runs before putBack; if saveAll throws, putBack is never reached and the engine
		// is not returned to the manager.
		engine.saveAll();
		engineManager.putBack(engine, true);
	}

	public void release(Engine engine) {
		log.debug("Relesing " + engine);
		engineManager.putBack(engine, false);
	}
}
