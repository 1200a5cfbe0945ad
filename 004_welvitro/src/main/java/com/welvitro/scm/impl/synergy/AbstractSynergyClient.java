/*
 * Holds the shared ISynergyClient logic over the ccm command line. Each operation builds a
 * CcmCommand with the session address ccmAddr, runs it synchronously, and parses its output lines.
 * Task and object queries make ccm print '|'-separated attributes in TASK_FORMAT or OBJECT_FORMAT.
 * The fields method splits these, and they become TaskInfo and SynergyObject values. Subclasses
 * supply only the history command. getHistory joins that command's predecessor map with a query of
 * all versions of the object. The connection fields serve only to report parameters and the login.
 */
package com.welvitro.scm.impl.synergy;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ICommandLineBinary;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.ShutdownHooks;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Reads tasks and objects through "ccm query", "ccm task", "ccm cat", "ccm finduse" and "ccm
 * history", all run against the session at ccmAddr. Subclasses say how history is asked for.
 */
abstract class AbstractSynergyClient implements ISynergyClient
{
  /** The attributes of an object, one line each, as read by parseObject. */
  static final String OBJECT_FORMAT = "%objectname|%name|%version|%type|%instance|%status|%create_time|%task";
  /** The attributes of a task, one line each, as read by parseTask. */
  static final String TASK_FORMAT = "%task_number|%status|%resolver|%task_synopsis";
  /**
   * fields stores an attribute printed as this text as an empty string.
   */
  private static final String VOID = "<void>";

  protected final File ccmExe;
  protected final File root;
  protected final String ccmAddr;
  /**
   * May be blank; getCurrentUserLogin then falls back to the system user name.
   */
  protected final String login;
  protected final String engineHost;
  protected final String databasePath;
  protected final String serverUrl;
  protected final String project;

  AbstractSynergyClient(File ccmExe, File root, String ccmAddr, String login, String engineHost, String databasePath, String serverUrl, String project)
  {
    this.ccmExe = ccmExe;
    this.root = root;
    this.ccmAddr = ccmAddr;
    this.login = login;
    this.engineHost = engineHost;
    this.databasePath = databasePath;
    this.serverUrl = serverUrl;
    this.project = project;
  }

  /**
   * Stops the session with "ccm stop" when the program ends.
   */
  static void addShutdownHook(final File ccmExe, final File root, final String ccmAddr)
  {
    // Registers a new hook on each call that runs "ccm stop" against ccmAddr at shutdown. A
    // failure is only logged at debug level.
    ShutdownHooks.add(new Runnable()
    {
      public void run()
      {
        try
        {
          // Runs with a NullProgressMonitor, since no caller's monitor is available at shutdown.
          CommandLine.executeCommandLine(new CcmCommand(ccmExe.getPath(), root, ccmAddr, "stop"), new NullProgressMonitor());
        }
        catch (ScmCommunicationException e)
        {
          ScmUtils.getLog().debug("Failed to stop the ccm session " + ccmAddr, e);
        }
      }
    });
  }

  protected abstract AbstractCcmHistory getHistoryCommand(SynergyObject object);

  public IScmConnectionParameters getConfigParams(IProgressMonitor monitor)
  {
    // No ccm command is run; the monitor is closed at once.
    monitor.done();
    // The argument order has to match the ScmConnectionParameters constructor.
    return new ScmConnectionParameters(databasePath, engineHost, project, serverUrl);
  }

  /**
   * The login the session was started with; without one, ccm starts as the user of the system.
   */
  public String getCurrentUserLogin(IProgressMonitor monitor)
  {
    monitor.done();
    return StringUtils.isNotBlank(login) ? login : SystemUtils.USER_NAME;
  }

  public TaskInfo getTask(String taskId, IProgressMonitor monitor) throws ScmCommunicationException
  {
    // The task number is escaped with quote. The first matching task is returned, or null when
    // none matches.
    List<TaskInfo> tasks = queryTasks("type='task' and task_number='" + quote(taskId) + "'", monitor);
    return tasks.isEmpty() ? null : tasks.get(0);
  }

  public List<TaskInfo> getPendingTasks(String user, IProgressMonitor monitor) throws ScmCommunicationException
  {
    return queryTasks("type='task' and status='task_assigned' and resolver='" + quote(user) + "'", monitor);
  }

  public List<SynergyObject> getTaskObjects(TaskInfo task, IProgressMonitor monitor) throws ScmCommunicationException
  {
    return parseObjects(run(monitor, "task", "-show", "objects", "-u", "-f", OBJECT_FORMAT, task.taskId));
  }

  public SynergyObject getObject(String name, String version, String type, String instance, IProgressMonitor monitor) throws ScmCommunicationException
  {
    List<SynergyObject> objects = queryObjects("name='" + quote(name) + "' and version='" + quote(version) + "' and type='" + quote(type) + "' and instance='" + quote(instance) + "'", monitor);
    return objects.isEmpty() ? null : objects.get(0);
  }

  public byte[] getContent(SynergyObject object, IProgressMonitor monitor) throws ScmCommunicationException
  {
    // A one-element array lets the local class store the bytes, because a local class can only
    // capture effectively final variables.
    final byte[][] content = new byte[1][];
    // Implementing ICommandLineBinary makes stdout arrive as raw bytes in processStdout instead of
    // text lines.
    class CcmCat extends CcmCommand implements ICommandLineBinary
    {
      CcmCat()
      {
        super(ccmExe.getPath(), root, ccmAddr, "cat", object.objectName);
      }

      public void processStdout(byte[] stdout, IProgressMonitor m)
      {
        content[0] = stdout;
      }
    }
    CommandLine.executeCommandLine(new CcmCat(), monitor);
    return content[0];
  }

  /**
   * Every version of the object, with the predecessors that "ccm history" names.
   */
  public SynergyObjectHistory getHistory(SynergyObject object, IProgressMonitor monitor) throws ScmCommunicationException
  {
    AbstractCcmHistory cmd = getHistoryCommand(object);
    // The history command runs with a NullProgressMonitor; only the version query below reports to
    // the caller's monitor.
    CommandLine.executeCommandLine(cmd, new NullProgressMonitor());
    Map<String, SynergyObject> versions = new HashMap<String, SynergyObject>();
    // All versions with the same name, type and instance are keyed by object name, so predecessor
    // names from the history output can be looked up in the map.
    for (SynergyObject version : queryObjects("name='" + quote(object.name) + "' and type='" + quote(object.type) + "' and instance='" + quote(object.instance) + "'", monitor))
      versions.put(version.objectName, version);
    return new SynergyObjectHistory(versions, cmd.getPredecessors());
  }

  /**
   * "ccm finduse" lists the uses as "path/name~version@project~version"; the first one gives the
   * path, without the object's version.
   */
  public String findPath(SynergyObject object, IProgressMonitor monitor) throws ScmCommunicationException
  {
    for (String line : run(monitor, "finduse", object.objectName))
    {
      int at = line.indexOf('@');
      // Only lines that start with whitespace and contain '@' are taken as uses; other lines are
      // skipped.
      if (at < 0 || line.length() == 0 || !Character.isWhitespace(line.charAt(0)))
        continue;
      String path = line.substring(0, at).trim().replace('\\', '/');
      for (String delimiter : new String[] { "~", "-" })
        path = StringUtils.removeEnd(path, delimiter + object.version);
      // Only the first use is returned.
      return "/" + path;
    }
    return null;
  }

  private List<TaskInfo> queryTasks(String query, IProgressMonitor monitor) throws ScmCommunicationException
  {
    List<TaskInfo> tasks = new ArrayList<TaskInfo>();
    for (String line : run(monitor, "query", "-u", "-f", TASK_FORMAT, query))
    {
      // Lines with fewer than four fields are skipped. The synopsis is the last field, so it keeps
      // any '|' it contains.
      String[] fields = fields(line, 4);
      if (fields != null)
        tasks.add(new TaskInfo(fields[0], fields[1], fields[2], fields[3]));
    }
    return tasks;
  }

  private List<SynergyObject> queryObjects(String query, IProgressMonitor monitor) throws ScmCommunicationException
  {
    return parseObjects(run(monitor, "query", "-u", "-f", OBJECT_FORMAT, query));
  }

  private static List<SynergyObject> parseObjects(String[] lines)
  {
    List<SynergyObject> objects = new ArrayList<SynergyObject>();
    for (String line : lines)
    {
      String[] f = fields(line, 8);
      if (f == null)
        continue;
      // An empty task field gives an empty list; otherwise the task ids are split on commas and
      // whitespace.
      List<String> taskIds = f[7].length() == 0 ? Collections.<String>emptyList() : Arrays.asList(f[7].split("[,\\s]+"));
      objects.add(new SynergyObject(f[0], f[1], f[2], f[3], f[4], f[5], parseTime(f[6]), taskIds));
    }
    return objects;
  }

  /**
   * The '|' separated fields of a line, "<void>" read as empty; null for a line with fewer fields.
   * The last field takes the rest of the line.
   */
  private static String[] fields(String line, int count)
  {
    // The split limit makes the last field take the rest of the line. With count 2, "a|b|c" gives
    // "a" and "b|c". A line with only 7 of the 8 object fields gives null.
    String[] fields = line.trim().split("\\|", count);
    if (fields.length < count)
      return null;
    for (int i = 0; i < count; i++)
      fields[i] = VOID.equals(fields[i].trim()) ? "" : fields[i].trim();
    return fields;
  }

  private static long parseTime(String time)
  {
    try
    {
      // Parses the time in a fixed English format, so the system locale does not affect day and
      // month names.
      return new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US).parse(time).getTime();
    }
    catch (ParseException e)
    {
      // A time that does not parse becomes 0.
      return 0;
    }
  }

  private static String quote(String value)
  {
    // Single quotes are escaped with a backslash before a value is placed inside a quoted query
    // literal, so "it's" becomes "it\'s".
    return StringUtils.replace(value, "'", "\\'");
  }

  private String[] run(IProgressMonitor monitor, String... args) throws ScmCommunicationException
  {
    // Each call builds a new command bound to this session's address and returns its stdout lines.
    CcmCommand cmd = new CcmCommand(ccmExe.getPath(), root, ccmAddr, args);
    CommandLine.executeCommandLine(cmd, monitor);
    return cmd.getOutput();
  }
}
