/*
 * Finds the remote logins that own a set of committed files, given CODEOWNERS-style text. Each
 * non-comment line is split into path patterns and the '@' users after them, and each path becomes
 * a CodeOwner that holds that line's user set. Paths are rewritten as regular-expression strings.
 * The owner list is reversed so that the last matching line decides each file's owners, and the
 * logins for all files are merged into one set.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service;

import com.welvitro.ccollab.datamodel.remotesystem.domain.CodeOwner;
import com.welvitro.util.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CodeownersService {
	public final static Log log = LogFactory.getLog(CodeownersService.class);
	
	private static final String START_REPLACEMENT = "AveryLoNGSTarREplACEMENt";
	private static final String ALL_SYMBOLS = "(.)" + START_REPLACEMENT;
	private static final String FILE_CONSTRAINT = "([^/])" + START_REPLACEMENT + "$";
		
	public Set<String> getCodeOwnersRemoteLogins(String codeOwnersFileContent,
			Set<String> committedFiles) {
		if(StringUtils.isEmpty(codeOwnersFileContent)){
			return new HashSet<String>();
		}
		
		String[] lines = Strings.breakIntoLines(codeOwnersFileContent);
		List<CodeOwner> codeOwners = new ArrayList<CodeOwner>();
		for (String lineInFile : lines) {
			codeOwners.addAll(parseLine(lineInFile));
		}
		
		// Reversed so that the first match found for a file is the lowest matching line in the
		// text.
		Collections.reverse(codeOwners);
		return matchCodeOwnerPathsAndFiles(committedFiles, codeOwners);
	}

	private Set<String> matchCodeOwnerPathsAndFiles(Set<String> committedFiles,
			List<CodeOwner> codeOwners) {
		HashSet<String> response = new HashSet<String>();
		// Owners of all files are unioned; a file that matches no pattern adds nothing.
		for (String fileName : committedFiles) {
			for (CodeOwner codeOwner : codeOwners) {
				if(codeOwner.matches(fileName)){
					response.addAll(codeOwner.getUserNames());					
					break;
				}
			}
		}
		return response;
	}

	private Collection<CodeOwner> parseLine(String line) {
		if(StringUtils.isEmpty(line) || line.startsWith("#")){
			return Collections.<CodeOwner>emptyList();
		}
		// For "docs/ @alice" this is 5, so paths is "docs/" and users is " @alice", whose empty
		// leading token is skipped below.
		int firstUser = indexFirstLetterOfAuthors(line);
		if(firstUser < 0){
			return Collections.<CodeOwner>emptyList();
		}
		
		String paths = line.substring(0, firstUser);
		String users = line.substring(firstUser);
		List<String> pathList = splitPaths(paths);
		String[] usersArray = users.split(" ");
		
		Set<String> usersSet = new HashSet<String>();
		for (String username : usersArray) {
			if(StringUtils.isNotEmpty(username)){
				usersSet.add(formatUserName(username));
			}
		}
		List<CodeOwner> codeOwners = new ArrayList<CodeOwner>();
		for(String path : pathList){
			codeOwners.add(new CodeOwner(path, usersSet));
		}
		return codeOwners;
	}

	private List<String> splitPaths(String paths) {
		String replacement = "SPacCE_BAR_REPLACEM123NT";
		// Escaped spaces are hidden behind a placeholder, so splitting on runs of spaces keeps
		// such paths whole.
		paths = paths.replace("\\ ", replacement).trim();
		String[] rawValues = paths.split(" +");
		List<String> formattedPaths = new ArrayList<String>();
		for(String pathValue : rawValues){
			formattedPaths.add(formatPath(pathValue.replace(replacement, " ")));
		}
		return formattedPaths;
	}

	/**
	 * Returns the nearest space before the first '@' whose nearest preceding space is unescaped.
	 * It returns -1 if no '@' appears after the first character, or the position of the last
	 * examined '@' if none has a space before it.
	 */
	private int indexFirstLetterOfAuthors(String line) {
		int counter = 0;
		int index = -1;
		while(line.indexOf("@", counter) > 0){
			index = line.indexOf("@", counter);
			for(int i = index - 1; i >= 0; i--){
				if(i > 0 && line.charAt(i) == ' ' && line.charAt(i - 1) == '\\'){
					counter = index + 1;
					break;
				}
				
				if (line.charAt(i) == ' '){
					return i;
				}
			}
			// no separating space before this '@', continue with the next one
			counter = index + 1;
		}
		
		return index;
	}
	
	
	private String formatPath(String path) {
		path = path.replace("\\ ", " ").replace("\\#", "#").trim();
		path = path.replace(".", "\\.");
		
		if(!path.endsWith("/") && !path.endsWith("*")){
			path = path + "$"; 
		}
		
		if(path.contains("/**/")){
			path = path.replace("/**/", "/"+ ALL_SYMBOLS);
		} 
		if(path.endsWith("/*")
				|| path.endsWith(".*")){
			path = path.substring(0, path.length() -1);
			path = path + FILE_CONSTRAINT;
		}
		if(path.endsWith("/")){
			path = path + ALL_SYMBOLS;
		}
		
		// "/docs/" ends as "^docs/(.)*", while patterns with no anchor get a match-anything
		// prefix.
		if(path.startsWith("/")){
			path = path.substring(1);
			path = "^" + path;
		}else if(path.startsWith("\\.")){
			path = path.substring(2);
			path = "^[.]" + path;
		}else if(!path.startsWith("*")){
			path = ALL_SYMBOLS + path;
		}
		
		// Inserted wildcards carry START_REPLACEMENT rather than '*', so this replace does not
		// expand them again before the placeholders turn into '*'. For example, "*.js" becomes
		// "*\.js$" and then "(.)*\.js$".
		path = path.replace("**", "*").replace("*", ALL_SYMBOLS).replace(START_REPLACEMENT, "*");
		return path;
	}
	
	private String formatUserName(String name){
		if(name.startsWith("@")){
			name = name.substring(1);
		}
		return name;
	}
	
}
