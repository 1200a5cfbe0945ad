/*
 * Replays events recorded by TriggerStreamWriter: each processOne call reads one framed record
 * from the ObjectInputStream and turns it into the matching ITriggers call on the wrapped trigger.
 * Integer ids in the record are turned back into objects through engine.loadEngineObjectById, and
 * phase codes through Phase.fromDbCode. Replayed calls go through the inherited TriggerWrapper
 * methods, so that class's per-event switches also filter replayed events. Callers can poll
 * isReady before each processOne.
 */
package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Phase;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;

import java.io.IOException;
import java.io.ObjectInputStream;

public class TriggerStreamReader extends TriggerWrapper
{
	public TriggerStreamReader( Engine engine, ITriggers trigger,
			ObjectInputStream input )
	{
		super( trigger );
	
		this.engine = engine;
		this.input = input;
	}
	
    /**
     * ObjectInputStream.available counts only bytes readable without blocking. A true result does
     * not promise that a whole record is buffered, and false does not mean the stream has ended.
     */
    public boolean isReady() throws IOException
    {
    	return input.available() > 0;
    }
    
	/**
	 * A record is two magic ints, the command name, two more magic ints, then that command's int
	 * arguments. For example, "userCreated" takes 4+4+(2+11)+4+4 bytes of framing plus a 4-byte
	 * user id, 33 in all. A mismatch throws IOException with the bytes already read consumed.
	 */
	public void processOne() throws IOException
    {
    	// Each command name is framed by the magic numbers written by TriggerStreamWriter
    	if( !(TriggerStreamWriter.MAGIC_1 == input.readInt()) )
    		throw new IOException( "expected magic" );
    	if( !(TriggerStreamWriter.MAGIC_2 == input.readInt()) )
    		throw new IOException( "expected magic" );

    	// The name is read with readUTF to mirror writeUTF in TriggerStreamWriter.startCommand.
    	String command = input.readUTF();

    	if( !(TriggerStreamWriter.MAGIC_3 == input.readInt()) )
    		throw new IOException( "expected magic" );
    	if( !(TriggerStreamWriter.MAGIC_4 == input.readInt()) )
    		throw new IOException( "expected magic" );
    	
    	// These literals must match the names passed to startCommand character for character; any
    	// other name reaches the final else.
    	if( command.equals( "reviewCreated" ) )
    	{
			reviewCreated( input );
    	}
    	else if( command.equals( "reviewPhaseChanging" ) )
    	{
			reviewPhaseChanging( input );
    	}
    	else if( command.equals( "reviewPhaseChanged" ) )
    	{
			reviewPhaseChanged( input );
    	}
    	else if( command.equals( "addedFiles" ) )
    	{
			addedFiles( input );
    	}
    	else if( command.equals( "notificationSent" ) )
    	{
			notificationSent( input );
    	}
    	else if( command.equals( "defectActivity" ) )
    	{
			defectActivity( input );
    	}
    	else if( command.equals( "userCreated" ) )
    	{
			userCreated( input );
    	}
    	else
    	{
    		// By this point the whole frame has been read, so the stream sits at the first
    		// argument of a record that cannot be decoded.
    		throw new IOException( "unrecognized command: "+command );
    	}
    }
	
    /**
     * These stream overloads share names with the ITriggers methods. Each one reads ids and calls
     * the object-taking overload inherited from TriggerWrapper, which applies the matching switch.
     */
    public void reviewCreated( ObjectInputStream input ) throws IOException
    {
    	int reviewId = input.readInt();
		reviewCreated( engine.loadEngineObjectById( Review.class, reviewId ) );
    }

    public void reviewPhaseChanging( ObjectInputStream input ) throws IOException
    {
    	// The four ints are read in the order TriggerStreamWriter writes them: review, old phase
    	// code, new phase code, actor.
    	int reviewId = input.readInt();
    	int oldPhaseId = input.readInt();
    	int newPhaseId = input.readInt();
    	int actorId = input.readInt();
		// Phase.fromDbCode reverses the getDbCode values written by the writer.
		reviewPhaseChanging( engine.loadEngineObjectById( Review.class, reviewId ), Phase.fromDbCode( oldPhaseId ), Phase.fromDbCode( newPhaseId ), engine.loadEngineObjectById( User.class, actorId ) );
    }
    
    public void reviewPhaseChanged( ObjectInputStream input ) throws IOException
    {
    	int reviewId = input.readInt();
    	int oldPhaseId = input.readInt();
    	int newPhaseId = input.readInt();
    	int actorId = input.readInt();
		reviewPhaseChanged( engine.loadEngineObjectById( Review.class, reviewId ), Phase.fromDbCode( oldPhaseId ), Phase.fromDbCode( newPhaseId ), engine.loadEngineObjectById( User.class, actorId ) );
    }
    
    public void addedFiles( ObjectInputStream input ) throws IOException
    {
    	int reviewId = input.readInt();
    	int changelistId = input.readInt();
		addedFiles( engine.loadEngineObjectById( Review.class, reviewId ), engine.loadEngineObjectById( Changelist.class, changelistId ) );
    }
    
    public void notificationSent( ObjectInputStream input ) throws IOException
    {
    	int notifId = input.readInt();
		notificationSent(  engine.loadEngineObjectById( Notification.class, notifId ) );
    }
    
    public void defectActivity( ObjectInputStream input ) throws IOException
    {
    	// The actor is read before the defect, matching the writer's argument order.
    	int actorId = input.readInt();
    	int defectId = input.readInt();
		defectActivity( engine.loadEngineObjectById( User.class, actorId ),  engine.loadEngineObjectById( Defect.class, defectId ) );
    }
    
    public void userCreated( ObjectInputStream input ) throws IOException
    {
    	int userId = input.readInt();
		userCreated(  engine.loadEngineObjectById( User.class, userId ) );
    }

	/**
	 * Resolves ids read from the stream into model objects.
	 */
	private final Engine engine;
	/**
	 * Source of records for both isReady and processOne.
	 */
	private final ObjectInputStream input;
}
