/*
 * Serializes each trigger event into a record on an object stream, in the layout
 * TriggerStreamReader reads back. startCommand writes the framing and the command name, then each
 * argument is written as a single int: datamodel objects by their id and phases by their database
 * code. Stream failures are logged and swallowed, so the caller of an event method never sees an
 * IOException.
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
  /**
   * startCommand writes these same values as literals, and the reader checks them as literals too,
   * so all three places must change together.
   */
  static final int MAGIC_1 = 0xdeadbeef;
  static final int MAGIC_2 = 0xfeedface;
  static final int MAGIC_3 = 0x0badf00d;
  static final int MAGIC_4 = 0xaf49ef03;

  public TriggerStreamWriter(ObjectOutputStream output) {
    this.output = output;
  }

  public void reviewCreated(Review review) {
    try {
      startCommand("reviewCreated");
      write(review);
    }
    catch (IOException ioe) {
      // Bytes already written before the failure stay on the stream, so the reader may then meet a
      // partial record and stop at a marker check.
      log.error("stream error", ioe);
    }
  }

  public void reviewPhaseChanging(Review review,
                       Phase oldPhase, Phase newPhase, User actingUser) {
    try {
      startCommand("reviewPhaseChanging");
      write(review);
      // A phase travels as its database code; a phase whose getDbCode is 3 goes out as the int 3
      // and is rebuilt with Phase.fromDbCode(3). Both phases must be non-null, since getDbCode is
      // called on them directly.
      write(Integer.valueOf(oldPhase.getDbCode()));
      write(Integer.valueOf(newPhase.getDbCode()));
      write(actingUser);
    }
    catch (IOException ioe) {
      log.error("stream error", ioe);
    }
  }

  public void reviewPhaseChanged(Review review,
                       Phase oldPhase, Phase newPhase, User actingUser) {
    try {
      startCommand("reviewPhaseChanged");
      write(review);
      write(Integer.valueOf(oldPhase.getDbCode()));
      write(Integer.valueOf(newPhase.getDbCode()));
      write(actingUser);
    }
    catch (IOException ioe) {
      log.error("stream error", ioe);
    }
  }

  public void addedFiles(Review rev, Changelist clist) {
    try {
      startCommand("addedFiles");
      write(rev);
      write(clist);
    }
    catch (IOException ioe) {
      log.error("stream error", ioe);
    }
  }

  public void notificationSent(Notification notif) {
    try {
      startCommand("notificationSent");
      write(notif);
    }
    catch (IOException ioe) {
      log.error("stream error", ioe);
    }
  }

  public void defectActivity(User byUser, Defect defect) {
    try {
      startCommand("defectActivity");
      write(byUser);
      write(defect);
    }
    catch (IOException ioe) {
      log.error("stream error", ioe);
    }
  }

  public void roleChanged(Review review, User changedUser, Role changedRole) {
    try {
      startCommand("roleChanged");
      write(review);
      write(changedUser);
      write(changedRole);
    }
    catch (IOException ioe) {
      log.error("stream error", ioe);
    }
  }

  public void userCreated(User actingUser) {
    try {
      startCommand("userCreated");
      write(actingUser);
    }
    catch (IOException ioe) {
      log.error("stream error", ioe);
    }
  }

  /**
   * Writes nothing, so review deletions are not carried across the stream.
   */
  public void reviewDeleted(Review rev) {
  }

  private void startCommand(String commandName) throws IOException {
    output.writeInt(0xdeadbeef);
    output.writeInt(0xfeedface);
    output.writeUTF(commandName);
    output.writeInt(0x0badf00d);
    output.writeInt(0xaf49ef03);
  }

  /**
   * A null Integer is written as 0.
   */
  private void write(Integer x) throws IOException {
    output.writeInt(x != null ? x : 0);
  }

  /**
   * A null object and an object whose id is 0 both produce the int 0, so the reader cannot tell
   * them apart; a non-null object's id goes through the Integer overload.
   */
  private void write(IEngineObject<?> x) throws IOException {
    if (x == null) {
      output.writeInt(0);
    }
    else {
      write(x.getId());
    }
  }

  private final ObjectOutputStream output;

  private static final Log log = LogFactory.getLog(TriggerStreamWriter.class);
}
