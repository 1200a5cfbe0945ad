package com.welvitro.scm.impl.newp4.cli;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.newp4.P4Fstat;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the records of "p4 -G" output (see {@link P4DashGParser}).
 */
public final class P4CmdUtil
{
    private static final Pattern SUB_LEVEL = Pattern.compile( "(\\d+),(\\d+)" );

    private P4CmdUtil()
    {
    }

    /**
     * The first "stat" record. An "error" record fails with its message; null when there is none.
     */
    public static Map<String, String> getStatusInformation( List<Map<String, String>> maps ) throws ScmCommunicationException
    {
        for( Map<String, String> map : maps )
        {
            String code = map.get( "code" );
            if( "error".equals( code ) )
                throw new ScmCommunicationException( String.valueOf( map.get( "data" ) ).trim() );
            if( code == null || "stat".equals( code ) )
                return map;
        }
        return null;
    }

    /**
     * The values of key0, key1, ... in order, up to the first missing one.
     */
    public static List<String> slurpAll( String key, Map<String, String> map )
    {
        List<String> values = Lists.newArrayList();
        for( int i = 0; map.containsKey( key + i ); ++i )
            values.add( map.get( key + i ) );
        return values;
    }

    /**
     * The values of keys "keyI,J", grouped by I and ordered by J.
     */
    public static Map<Integer, List<String>> slurpSubLevel( String key, Map<String, String> map )
    {
        Map<Integer, List<String>> result = Maps.newTreeMap();
        for( int i = 0; ; ++i )
        {
            if( !map.containsKey( key + i + ",0" ) )
            {
                // Levels without entries are skipped; stop after the highest one present.
                boolean more = false;
                for( String k : map.keySet() )
                {
                    Matcher m = k.startsWith( key ) ? SUB_LEVEL.matcher( k.substring( key.length() ) ) : null;
                    if( m != null && m.matches() && Integer.parseInt( m.group( 1 ) ) > i )
                    {
                        more = true;
                        break;
                    }
                }
                if( !more )
                    break;
                continue;
            }
            List<String> values = Lists.newArrayList();
            for( int j = 0; map.containsKey( key + i + "," + j ); ++j )
                values.add( map.get( key + i + "," + j ) );
            result.put( i, values );
        }
        return result;
    }

    /**
     * One P4Fstat per record, in order. A record for a file p4 does not know (an error or info
     * record) gives a P4Fstat with no fields set, so results stay aligned with the specs asked for.
     */
    public static List<P4Fstat> parseFstat( List<Map<String, String>> maps )
    {
        List<P4Fstat> result = Lists.newArrayListWithCapacity( maps.size() );
        for( Map<String, String> map : maps )
        {
            P4Fstat fstat = new P4Fstat();
            String code = map.get( "code" );
            if( code == null || "stat".equals( code ) )
            {
                fstat.clientFile = map.get( "clientFile" );
                fstat.depotFile = map.get( "depotFile" );
                fstat.movedFile = map.get( "movedFile" );
                fstat.shelved = map.get( "shelved" );
                fstat.headAction = P4Fstat.Action.fromString( map.get( "headAction" ) );
                fstat.action = P4Fstat.Action.fromString( map.get( "action" ) );
                fstat.type = map.get( "type" );
                fstat.headType = map.get( "headType" );
                fstat.haveRev = map.get( "haveRev" );
                fstat.headRev = map.get( "headRev" );
                fstat.change = map.get( "change" );
                fstat.headChange = map.get( "headChange" );
                fstat.movedRev = map.get( "movedRev" );
                fstat.resolved = map.get( "resolved" );
                fstat.resolveActions = slurpAll( "resolveAction", map );
            }
            result.add( fstat );
        }
        return result;
    }
}
