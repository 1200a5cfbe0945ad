/*
 * Records trigger events to an ObjectOutputStream in the framed format read back by
 * TriggerStreamReader. Each event method writes a header through startCommand, then its arguments
 * as ints: engine objects by id and phases by db code. An IOException is logged and not rethrown,
 * so the code raising the event never sees a stream failure, though a record may be left partly
 * written. Nothing here flushes the stream; that is left to its owner.
 */
package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.IEngineObject;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Phase;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;

import java.io.IOException;
import java.io.ObjectOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TriggerStreamWriter implements ITriggers
{
	public TriggerStreamWriter( ObjectOutputStream output )
	{
		this.output = output;
	}
	
	public void reviewCreated( Review review )
	{
		try
		{
			startCommand( "reviewCreated" );
			write( review );
		}
		catch( IOException e )
		{
			log.error( "stream error", e );
		}
	}
	
	public void reviewPhaseChanging( Review review, Phase oldPhase, Phase newPhase, User actor )
	{
		try
		{
			startCommand( "reviewPhaseChanging" );
			write( review );
			// Phases travel as db codes so the reader can rebuild them with Phase.fromDbCode.
			write( oldPhase.getDbCode() );
			write( newPhase.getDbCode() );
			write( actor );
		}
		catch( IOException e )
		{
			log.error( "stream error", e );
		}
	}

	public void reviewPhaseChanged( Review review, Phase oldPhase, Phase newPhase, User actor )
	{
		try
		{
			startCommand( "reviewPhaseChanged" );
			write( review );
			write( oldPhase.getDbCode() );
			write( newPhase.getDbCode() );
			write( actor );
		}
		catch( IOException e )
		{
			log.error( "stream error", e );
		}
	}

	public void addedFiles( Review review, Changelist changelist )
	{
		try
		{
			startCommand( "addedFiles" );
			write( review );
			write( changelist );
		}
		catch( IOException e )
		{
			log.error( "stream error", e );
		}
	}

	public void notificationSent( Notification notif )
	{
		try
		{
			startCommand( "notificationSent" );
			write( notif );
		}
		catch( IOException e )
		{
			log.error( "stream error", e );
		}
	}

	public void defectActivity( User actor, Defect defect )
	{
		try
		{
			startCommand( "defectActivity" );
			write( actor );
			write( defect );
		}
		catch( IOException e )
		{
			log.error( "stream error", e );
		}
	}
	
	public void userCreated( User user )
	{
		try
		{
			startCommand( "userCreated" );
			write( user );
		}
		catch( IOException e )
		{
			log.error( "stream error", e );
		}
	}
	
    /**
     * The four magic ints around the name let the reader reject data that is not aligned on a
     * record boundary before it interprets any arguments.
     */
    private void startCommand( String name ) throws IOException
    {
    	output.writeInt( MAGIC_1 );
    	output.writeInt( MAGIC_2 );
    	output.writeUTF( name );
    	output.writeInt( MAGIC_3 );
    	output.writeInt( MAGIC_4 );
    }
    
    /**
     * A null Integer is written as 0, so both write(null) and write(0) put the same four bytes on
     * the stream.
     */
    private void write( Integer x ) throws IOException
    {
    	output.writeInt( x != null ? x : 0 );
    }
    
    /**
     * A null object is written as 0, and a null id also ends up as 0 through write(Integer). The
     * reader therefore receives id 0 in both cases and cannot tell them apart.
     */
    private void write( IEngineObject<?> obj ) throws IOException
    {
    	if( obj == null )
			output.writeInt( 0 );
		else
			write( obj.getId() );
    }
    
	private final ObjectOutputStream output;
    
    /**
     * These constants are package-private so TriggerStreamReader can compare against exactly the
     * values written here.
     */
    final static int MAGIC_1 = 0xdeadbeef;
    final static int MAGIC_2 = 0xfeedface;
    final static int MAGIC_3 = 0x0badf00d;
    final static int MAGIC_4 = -1354109181;
    
    /**
     * Receives the stream errors swallowed by every event method.
     */
    private static final Log log = LogFactory.getLog( TriggerStreamWriter.class );
}
