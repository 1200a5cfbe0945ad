/*
 * Turns the p4collab command line into the argument array that Main.doMain expects, runs it, and
 * then runs ShutdownHooks. Options and the three Perforce settings are gathered into a global
 * list, the command and changelist into a second list, and the global list is then placed first.
 * Errors on stderr reach stdout because stderr is redirected.
 */
package com.welvitro.ccollab;

import com.welvitro.util.ShutdownHooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PerforceIntegration 
{
	private static final String USAGE = "Usage: p4collab COMMAND <p4Port> <p4User> <p4Client> <changelist>\n" + 
			"Commands:\n" + 
			"  addchangelist\t\tAdd a changelist to an existing review.\n" + 
			"  newreview\t\tCreate a new review and add a changelist to it.\n" +
			"Options:\n" + 
			"  --version     Print the version number.\n" + 
			"  --verbose     Enable verbose logging.\n";
	
	public static void main( String[] args ) 
	{
		// Send all logging to stdout
		System.setErr( System.out );

		final String[] ccollabArgs = getStandardArgumentsFromRealArguments( args );

		final int statusCode = Main.doMain( "p4collab", ccollabArgs );
		
		ShutdownHooks.runAll();
		
		// With status 0, main returns normally instead of calling exit.
		if ( statusCode != 0 )
			System.exit( statusCode );
	}

	/**
	 * Example: newreview 1666 u1 ws 123 becomes --pause-on-error --scm perforce --p4-port 1666
	 * --p4-user u1 --p4-client ws addchangelist new 123.
	 */
	static String[] getStandardArgumentsFromRealArguments( final String... args )
	{
		boolean foundCommand = false;
		final String[] expectedArguments = new String[] { "p4-port", "p4-user", "p4-client" };
		int anonymousArguments = 0;
		// Options that go before the command, starting with the fixed Perforce flags.
		List<String> globalArgs = new ArrayList<String>();
		List<String> ccollabArgs = new ArrayList<String>();
		
		globalArgs.add( "--pause-on-error" );
		globalArgs.add( "--scm" );
		globalArgs.add( "perforce" );

		// Fewer than five arguments, unless --version is given, prints the usage and exits with -1
		// before any scanning.
		if ( ( args.length == 0 || args.length < 5 ) && !containsVersionOption( args ) )
		{
			System.err.println( USAGE );
			System.exit( -1 );
		}
		
		for ( final String arg : args )
		{
			if ( "--version".equalsIgnoreCase( arg ) )
			{
				// Replaces everything gathered so far and stops scanning. Any command words
				// already added to ccollabArgs stay after it, so "newreview --version" yields
				// --version addchangelist new.
				globalArgs = Collections.singletonList( "--version" );
				break;
			}
			else if ( "--verbose".equalsIgnoreCase( arg ) )
			{
				globalArgs.add( "--verbose" );
			}
			else if ( !foundCommand )
			{
				// Commands match regardless of case. "addchangelist" uses "ask" to target an
				// existing review, and "newreview" uses "new".
				if ( "addchangelist".equalsIgnoreCase( arg ) )
				{
					ccollabArgs.add( "addchangelist" );
					ccollabArgs.add( "ask" );
				}
				else if ( "newreview".equalsIgnoreCase( arg ) )
				{
					ccollabArgs.add( "addchangelist" );
					ccollabArgs.add( "new" );
				}
				else
				{
					System.err.println( USAGE );
					System.exit( -1 );
				}
				foundCommand = true;
			}
			else if ( anonymousArguments < expectedArguments.length )
			{
				// The first three positionals after the command map, in order, to --p4-port,
				// --p4-user and --p4-client.
				globalArgs.add( "--" + expectedArguments[ anonymousArguments ] );
				globalArgs.add( arg );
				++anonymousArguments;
			}
			else if ( anonymousArguments == expectedArguments.length )
			{
				ccollabArgs.add( arg );
				++anonymousArguments;
			}
			else
			{
				// A fifth positional is rejected with the usage text.
				System.err.println( USAGE );
				System.exit( -1 );
			}
		}
			
		// Inserts at index 0 so the global options come before the command.
		ccollabArgs.addAll( 0, globalArgs );
		
		return ccollabArgs.toArray( new String[ ccollabArgs.size() ] );
	}

	private static boolean containsVersionOption( final String[] args )
	{
		for ( final String arg : args )
		{
			if ( "--version".equalsIgnoreCase( arg ) )
				return true;
		}
		return false;
	}

}
