package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Runs "p4 fixes" and groups the changelist numbers by job name.
 */
class PerforceCommandFixes extends PerforceCommandZtagBase {

   private final Integer changelistId;
   private final String jobName;
   private final Map<String, Set<Integer>> jobsToChangelists;

   private static final String JOB_KEY = "Job";
   private static final String CHANGE_KEY = "Change";

   @Override
   protected void addZtagRecord(Map<String, String> record) throws ScmCommunicationException {
      // Records without a Job field are grouped under a null key.
      String job = record.get(JOB_KEY);
      Integer change;
      try {
         // A missing or non-numeric Change field raises NumberFormatException, which is rethrown
         // as ScmCommunicationException.
         change = new Integer(record.get(CHANGE_KEY));
      } catch (NumberFormatException e) {
         throw new ScmCommunicationException("Error parsing Perforce output: changelist Id: " + record.get(CHANGE_KEY), e);
      }
      // A set per job, so a changelist listed twice for the same job is kept once.
      if (!jobsToChangelists.containsKey(job)) {
         jobsToChangelists.put(job, new HashSet<Integer>());
      }
      jobsToChangelists.get(job).add(change);
   }

   /*
    * @param config the client options
    * @param changelistId the changelist id. If <code>null</code> is provided, will return information for all changelists.
    * @param jobName a job to filter the jobToChangelists map. If blank, nothing will be filtered.
    */
   public PerforceCommandFixes(CommandLineClientOptions config, Integer changelistId, String jobName) {
      super(config);
      this.changelistId = changelistId;
      this.jobName = jobName;
      this.jobsToChangelists = new HashMap<String, Set<Integer>>();
   }

   /**
    * The returned map is malleable, i.e. modifications will affect PerforceCommandFixes object.
    * @return the mapping from jobName to a set of changelists
    */
   public Map<String, Set<Integer>> getJobToChangelistsMapping() {
      return jobsToChangelists;
   }

   @Override
   protected boolean useSwitchS() {
      return true;
   }

   @Override
   public List<String> getCommandArguments() {
      ArrayList<String> args = new ArrayList<String>();
      // With neither filter set, the argument list is empty, so no -x file is written and all
      // fixes are listed.
      if (changelistId != null) {
         args.add("-c");
         args.add(changelistId.toString());
      }
      if (StringUtils.isNotBlank(jobName)) {
         args.add("-j");
         args.add(jobName);
      }
      return args;
   }

   @Override
   public String getCommand() {
      return "fixes";
   }

   @Override
   protected Collection<String> getKeys() {
      return Arrays.asList(new String[] { JOB_KEY, CHANGE_KEY });
   }

   @Override
   protected String getNewRecordKey() {
      return JOB_KEY;
   }

}
