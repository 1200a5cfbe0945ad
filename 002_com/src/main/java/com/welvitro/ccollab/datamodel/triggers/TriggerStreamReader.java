/*
 * Replays trigger events from an object stream onto a wrapped ITriggers. Each call to processOne
 * consumes one record: two marker ints, the command name as UTF, two more marker ints, then the
 * command's arguments as ints. Ids are turned back into objects through the engine, and phase
 * codes through Phase.fromDbCode. The rebuilt event goes to the inherited TriggerWrapper method,
 * so it reaches the wrapped trigger only if that event's switch is on. Records must be read in the
 * same layout and order the writer produced.
 */
package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;

import java.io.IOException;
import java.io.ObjectInputStream;

public class TriggerStreamReader extends TriggerWrapper {
  public TriggerStreamReader(Engine engine,
                             ITriggers trigger,
                             ObjectInputStream input) {
    super(trigger);
    this.engine = engine;
    this.input = input;
  }

  /**
   * True when the stream reports bytes it can supply without blocking, so a caller can poll this
   * before processOne instead of blocking inside readInt.
   */
  public boolean isReady() throws IOException {
    return (input.available() > 0);
  }

  /**
   * Reads exactly one record. A mismatched marker or an unknown command throws IOException after
   * some bytes are already consumed, so the stream is left partway through a record.
   */
  public void processOne() throws IOException {
    if (input.readInt() != 0xdeadbeef) {
      throw new IOException("expected magic");
    }
    if (input.readInt() != 0xfeedface) {
      throw new IOException("expected magic");
    }

    String command = input.readUTF();

    if (input.readInt() != 0x0badf00d) {
      throw new IOException("expected magic");
    }
    if (input.readInt() != 0xaf49ef03) {
      throw new IOException("expected magic");
    }

    // Command names must equal the strings the writer passes to startCommand;
    // "reviewPhaseChanged", for example, is followed by four ints: review id, old phase code, new
    // phase code and acting user id.
    if (command.equals("reviewCreated")) {
      reviewCreated(input);
    } else if (command.equals("reviewPhaseChanging")) {
      reviewPhaseChanging(input);
    } else if (command.equals("reviewPhaseChanged")) {
      reviewPhaseChanged(input);
    } else if (command.equals("addedFiles")) {
      addedFiles(input);
    } else if (command.equals("notificationSent")) {
      notificationSent(input);
    } else if (command.equals("defectActivity")) {
      defectActivity(input);
    } else if (command.equals("userCreated")) {
      userCreated(input);
    } else if (command.equals("roleChanged")) {
      roleChanged(input);
    } else {
      throw new IOException("unrecognized command: " + command);
    }
  }

  /**
   * These overloads take the stream as a parameter that hides the field of the same name;
   * processOne passes the field, so both refer to the same stream. The inner reviewCreated call
   * resolves to the inherited Review overload, not back to this one.
   */
  public void reviewCreated(ObjectInputStream input) throws IOException {
    int reviewId = input.readInt();
    reviewCreated(engine.loadEngineObjectById(Review.class, reviewId));
  }

  public void reviewPhaseChanging(ObjectInputStream input) throws IOException {
    int reviewId = input.readInt();
    // The reads follow the writer's argument order for this command; swapping two of them would
    // hand the wrong ids to the trigger with no error raised.
    int oldPhaseId = input.readInt();
    int newPhaseId = input.readInt();
    int actorId = input.readInt();

    reviewPhaseChanging(
        engine.loadEngineObjectById(Review.class, reviewId),
        Phase.fromDbCode(oldPhaseId), Phase.fromDbCode(newPhaseId),
        engine.loadEngineObjectById(
            User.class, actorId));
  }

  public void reviewPhaseChanged(ObjectInputStream input) throws IOException {
    int reviewId = input.readInt();
    int oldPhaseId = input.readInt();
    int newPhaseId = input.readInt();
    int actorId = input.readInt();

    reviewPhaseChanged(
        engine.loadEngineObjectById(Review.class, reviewId),
        Phase.fromDbCode(oldPhaseId), Phase.fromDbCode(newPhaseId),
        engine.loadEngineObjectById(
            User.class, actorId));
  }

  public void addedFiles(ObjectInputStream input) throws IOException {
    int reviewId = input.readInt();
    int clistId = input.readInt();

    addedFiles(
        engine.loadEngineObjectById(Review.class, reviewId),
        engine.loadEngineObjectById(Changelist.class, clistId));
  }

  public void notificationSent(ObjectInputStream input) throws IOException {
    int notifId = input.readInt();
    notificationSent(
        engine.loadEngineObjectById(Notification.class, notifId));
  }

  public void defectActivity(ObjectInputStream input) throws IOException {
    int userId = input.readInt();
    int defectId = input.readInt();
    defectActivity(
        engine.loadEngineObjectById(User.class, userId),
        engine.loadEngineObjectById(Defect.class, defectId));
  }

  public void roleChanged(ObjectInputStream input) throws IOException {
    int reviewId = input.readInt();
    int userId = input.readInt();
    int roleId = input.readInt();
    roleChanged(
        engine.loadEngineObjectById(Review.class, reviewId),
        engine.loadEngineObjectById(User.class, userId),
        engine.loadEngineObjectById(Role.class, roleId));
  }

  public void userCreated(ObjectInputStream input) throws IOException {
    int userId = input.readInt();
    userCreated(engine.loadEngineObjectById(User.class, userId));
  }
  
  /**
   * Turns the int ids read from the stream into datamodel objects; what id 0, the writer's
   * encoding of null, loads to is left to the engine.
   */
  private final Engine engine;
  private final ObjectInputStream input;
}
