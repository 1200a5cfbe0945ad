/*
 * Serializes trigger events into an ObjectOutputStream as framed binary records instead of acting
 * on them. Each callback first writes a header through startCommand, made of two fixed int
 * markers, the event name and two more markers, then writes its arguments as plain ints: entities
 * become their ids and phases their database codes. The write overloads turn null into 0, so a
 * missing argument still fills its slot. IOExceptions are logged and swallowed, so a failed write
 * never reaches the caller but may leave a partial record in the stream.
 */
package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.IEngineObject;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;

import java.io.IOException;
import java.io.ObjectOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TriggerStreamWriter implements ITriggers {

	private static final Log log = LogFactory.getLog(TriggerStreamWriter.class);

	/**
	 * Written by startCommand as a pair before each event name, so every record starts with the
	 * same eight bytes.
	 */
	final static int MAGIC_1 = -559038737;
	final static int MAGIC_2 = -17958194;

	/**
	 * Written as a pair after each event name, separating the header from the argument ints that
	 * follow.
	 */
	final static int MAGIC_3 = 195948557;
	final static int MAGIC_4 = -1354109181;

	/**
	 * Owned by the caller; nothing here flushes or closes it, so buffered records reach the sink
	 * only when the owner flushes.
	 */
	private final ObjectOutputStream output;

	public TriggerStreamWriter(ObjectOutputStream output) {
		this.output = output;
	}

	public void reviewCreated(Review review) {
		try {
			startCommand("reviewCreated");
			write(review);
		} catch (IOException e) {
			log.error("stream error", e);
		}
	}

	public void reviewPhaseChanging(Review review, Phase oldPhase, Phase newPhase, User actor) {
		try {
			startCommand("reviewPhaseChanging");
			write(review);
			// Phases are written as their database codes through the Integer overload, so a null
			// code is written as 0.
			write(oldPhase.getDbCode());
			write(newPhase.getDbCode());
			write(actor);
		} catch (IOException e) {
			log.error("stream error", e);
		}
	}

	public void reviewPhaseChanged(Review review, Phase oldPhase, Phase newPhase, User actor) {
		try {
			startCommand("reviewPhaseChanged");
			write(review);
			write(oldPhase.getDbCode());
			write(newPhase.getDbCode());
			write(actor);
		} catch (IOException e) {
			log.error("stream error", e);
		}
	}

	public void addedFiles(Review review, Changelist changelist, User actor) {
		try {
			startCommand("addedFiles");
			write(review);
			write(changelist);
		} catch (IOException e) {
			log.error("stream error", e);
		}
	}

	public void notificationSent(Notification notif) {
		try {
			startCommand("notificationSent");
			write(notif);
		} catch (IOException e) {
			log.error("stream error", e);
		}
	}

	public void defectActivity(User actor, Defect defect) {
		try {
			startCommand("defectActivity");
			write(actor);
			write(defect);
		} catch (IOException e) {
			log.error("stream error", e);
		}
	}

	public void roleChanged(Review review, User user, Role role, User actor) {
		try {
			startCommand("roleChanged");
			write(review);
			write(user);
			write(role);
		} catch (IOException e) {
			log.error("stream error", e);
		}
	}

	public void userCreated(User user) {
		try {
			startCommand("userCreated");
			write(user);
		} catch (IOException e) {
			log.error("stream error", e);
		}
	}

	@Override
	public void reviewDeleted(Review review) {
	}

	@Override
	public void mergeSignedReview(Review rawReview) {
		try {
			startCommand("reviewMerged");
			write(rawReview);
		} catch (IOException e) {
			log.error("stream error", e);
		}
	}

	private void startCommand(String name) throws IOException {
		output.writeInt(MAGIC_1);
		output.writeInt(MAGIC_2);
		// writeUTF stores a two-byte length followed by modified UTF-8 bytes, so a name is limited
		// to 65535 encoded bytes.
		output.writeUTF(name);
		output.writeInt(MAGIC_3);
		output.writeInt(MAGIC_4);
	}

	private void write(Integer x) throws IOException {
		// Every argument slot takes exactly four bytes; null and a real value of 0 produce the
		// same bytes.
		output.writeInt(x == null ? 0 : x);
	}

	/**
	 * An entity is reduced to its id; a null entity writes 0 directly without calling getId.
	 */
	private void write(IEngineObject<?> obj) throws IOException {
		if (obj == null)
			output.writeInt(0);
		else {
			write(obj.getId());
		}
	}

}
