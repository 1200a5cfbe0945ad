/*
 * Runs "p4 where" with tagged output to map a path to its depot, client and local file paths. Each
 * instance is built either for a working directory, with no query path, or for a query path. The
 * ztag base splits records on "depotFile", and each record replaces the last. getResult therefore
 * returns the last mapping, or null if none was parsed.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

class PerforceCommandWhere extends PerforceCommandZtagBase {
    private static final String DEPOT_FILE_KEY = "depotFile";
    private static final String CLIENT_FILE_KEY = "clientFile";
    private static final String PATH_KEY = "path";
    /**
     * Prefix keys; "depotFile" begins each record.
     */
    private static final List<String> KEYS = Arrays.asList(DEPOT_FILE_KEY, CLIENT_FILE_KEY, PATH_KEY);

    public PerforceCommandWhere(CommandLineClientOptions clientConfig, File workingDir) {
	super(clientConfig);
	this.workingDir = workingDir;
	queryPath = null;
    }

    public PerforceCommandWhere(CommandLineClientOptions clientConfig, String queryPath) {
	super(clientConfig);
	this.queryPath = queryPath;
	workingDir = null;
    }

    @Override
    public List<String> getCommandArguments() {
	// A null, empty or blank query path runs the command with only -Ttag.
	if (StringUtils.isNotBlank(queryPath)) {
	    return Arrays.asList("-Ttag", queryPath);
	} else {
	    return Collections.singletonList("-Ttag");
	}
    }

    @Override
    public String getCommand() {
	return "where";
    }

    @Override
    public File getRealWorkingDirectory() {
	// Null for an instance built from a query path.
	return workingDir;
    }

    @Override
    protected void addZtagRecord(Map<String, String> record) throws ScmCommunicationException {
	// Overwrites any earlier record, so when there are several mappings only the last is kept.
	this.where = new Where(record.get(DEPOT_FILE_KEY), record.get(CLIENT_FILE_KEY), record.get(PATH_KEY));
    }

    @Override
    protected Collection<String> getKeys() {
	return KEYS;
    }

    @Override
    protected String getNewRecordKey() {
	return DEPOT_FILE_KEY;
    }

    public IWhere getResult() {
	return where;
    }

    private static class Where implements IWhere {
	private final String depotPath;
	private final String clientPath;
	private final String machinePath;

	public Where(String depotPath, String clientPath, String machinePath) {
	    this.depotPath = depotPath;
	    this.clientPath = clientPath;
	    this.machinePath = machinePath;
	}

	@Override
	public String getDepotPath() {
	    return depotPath;
	}

	@Override
	public String getClientPath() {
	    return clientPath;
	}

	@Override
	public String getMachinePath() {
	    return machinePath;
	}

    }

    private final File workingDir;
    private final String queryPath;
    /**
     * Null until a record has been parsed.
     */
    private IWhere where;
}
