package com.welvitro.scm.impl.perforce;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/**
 * A Perforce client workspace spec as read from the server.
 */
interface IClient {
	/**
	 * Flags from the spec's Options field. A flag absent from getOptions is off.
	 */
	enum Option {
		/**
		 * overwrite non-revisioned files on sync
		 */
		ALLWRITE,

		/**
		 * overwrite writable files on sync
		 */
		CLOBBER,

		/**
		 * compress/decompress data sent to server
		 */
		COMPRESS,

		/**
		 * open only files owned by or locked by this client
		 */
		LOCKED,

		/**
		 * set modification time on sync
		 */
		MODTIME,

		/**
		 * remove empty directories
		 */
		RMDIR
	};

	/**
	 * How unchanged files are handled on submit, with or without reopening them.
	 */
	enum SubmitOption {
		SUBMIT_UNCHANGED, SUBMIT_UNCHANGED_PLUS_REOPEN, REVERT_UNCHANGED, REVERT_UNCHANGED_PLUS_REOPEN, LEAVE_UNCHANGED, LEAVE_UNCHANGED_PLUS_REOPEN;
	}

	/**
	 * Line-ending style applied to synced files.
	 */
	enum LineEnd {
		LOCAL, UNIX, MAC, WIN, SHARE;
	}

	String getClient();

	String getOwner();

	Date getUpdate();

	Date getAccess();

	String getHost();

	String getDescription();

	String getRoot();

	List<String> getAltRoots();

	EnumSet<Option> getOptions();

	SubmitOption getSubmitOption();

	LineEnd getLineEnd();

	List<String> getView();
}
