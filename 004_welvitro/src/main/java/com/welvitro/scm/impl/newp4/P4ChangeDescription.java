/*
 * Holds one change given in flat key/value form. fromMap copies the header keys into info and
 * collects the numbered per-file and per-job keys into lists.
 */
package com.welvitro.scm.impl.newp4;

import com.google.common.collect.Lists;
import com.welvitro.util.DeepObject;
import com.welvitro.util.NumberUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class P4ChangeDescription extends DeepObject
{
    public static final String PENDING_STATUS = "pending";
    public static final String SUBMITTED_STATUS = "submitted";

    public static class P4ChangeInfo extends DeepObject
    {
        public String change;
        public String client;
        public String user;
        public String desc;
        public String status;
        public Date time;

        /**
         * A null or any other status counts as not pending.
         */
        public boolean isPending()
        {
            return PENDING_STATUS.equals( status );
        }
    }

    /**
     * Final and created with the object, so info is never null, even when the map lacks every
     * header key.
     */
    public final P4ChangeInfo info = new P4ChangeInfo();

    public List<P4DescribeFile> files;
    public List<String> jobs;

    public static P4ChangeDescription fromMap( Map<String, String> change )
    {
        P4ChangeDescription r = new P4ChangeDescription();
        r.info.change = change.get( "change" );
        r.info.client = change.get( "client" );
        r.info.desc = change.get( "desc" );
        r.info.status = change.get( "status" );
        String time = change.get( "time" );
        // The time value is in seconds, and parseInteger is given 0 as its default. The 1000L
        // makes the product long, so 2000000000 gives 2000000000000 ms instead of overflowing int.
        r.info.time = new Date( NumberUtils.parseInteger( time, 0 ) * 1000L );
        r.info.user = change.get( "user" );

        // files and jobs stay null, not empty, when index 0 is absent. Collection stops at the
        // first missing index, so with depotFile0, depotFile1 and depotFile3 only two files are
        // read.
        if( change.containsKey( "depotFile0" ) )
        {
            r.files = Lists.newArrayList();
            for( int i = 0; change.containsKey( "depotFile" + i ); ++i )
            {
                P4DescribeFile f = new P4DescribeFile();
                f.depotFile = change.get( "depotFile" + i );
                f.action = change.get( "action" + i );
                f.rev = change.get( "rev" + i );
                r.files.add( f );
            }
        }

        if( change.containsKey( "job0" ) )
        {
            r.jobs = Lists.newArrayList();
            for( int i = 0; change.containsKey( "job" + i ); ++i )
            {
                r.jobs.add( change.get( "job" + i ) );
            }
        }

        return r;
    }

    public static class P4DescribeFile extends DeepObject
    {
        public String depotFile;
        public String action;
        public String rev;
    }
}
