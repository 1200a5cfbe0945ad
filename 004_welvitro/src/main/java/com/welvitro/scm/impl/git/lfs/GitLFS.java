/*
 * Swaps the bytes of a Git LFS pointer for the real object content kept in the local LFS store,
 * and hands back the pointer bytes whenever any step fails. getBigFileStorageContent first calls
 * prepareData, which checks .gitattributes for an LFS filter, asks the changelist whether the file
 * is tracked by LFS, parses the hash from the pointer and locates .git/lfs/objects. prepareData
 * leaves the hash and the directory in two instance fields that loadLfsFileContent then reads, so
 * the two calls must come in that order on one instance. When the object is absent locally,
 * loadLfsFileContent runs an LFS fetch for a branch holding the commit and searches again.
 */
package com.welvitro.scm.impl.git.lfs;

import com.google.common.base.Charsets;
import com.welvitro.scm.impl.git.GitChangelist;
import com.welvitro.scm.impl.git.GitClientConfiguration;
import com.welvitro.scm.impl.git.GitFindBranchByCommitCmd;
import com.welvitro.scm.impl.git.GitVersion;
import com.welvitro.util.Strings;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
Working with Git Large File Storage

1) If .gitattributes file doesn't exist in the local Git-repository
   or if it exists but doesn't contain "filter=lfs" - then GitLFS is not in use

2) If a file is indexed by the Git LFS, then its representation in the file system
   is a three-line pointer:

   version https://git-lfs.github.com/spec/v1
   oid sha256:<hash_of_file_content>
   size <size_of_file>

   for ex: oid sha256:e1e8213014bb5fa7e09a262ce08fcf327a1f8c082e9552bc61fa21f9e2bd7b94

3) The real content of the Git LFS-file is loaded from the GitLFS storage.
   It is placed in a two-level depth directory tree, e.g.:

   .git/lfs/objects/50/61/5061831140b11b82fe5e3d34934a0ecf9430b569030af76c32044f3e1f9f080a

Standard folders - use this path constructions
- localGitRepository
- dotGitDirectory
- lfsDirectory
- objectsDirectory

   */

public class GitLFS {

    private static final Log log = LogFactory.getLog(GitVersion.class);

    /**
     * Finds the single child of a directory whose lowercased name equals childName; only the
     * listed name is lowercased, so childName must already be lowercase to match. Returns null for
     * a null directory, when listFiles yields null (not a directory, or an I/O error), or when the
     * match count is not exactly one, e.g. a case-sensitive filesystem holding both "LFS" and
     * "lfs".
     */
    private File getChildObject(File currentObject, final String childName) {
        if (currentObject == null) {
            return null;
        }
        File[] childsArray = currentObject.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().equals(childName);
            }
        });

        if ((childsArray == null) || (childsArray.length != 1)) {
            return null; //only one folder should be selected
        }

        return childsArray[0];
    }

    private File getAttributesFile(GitClientConfiguration gitClientConfiguration) {
        if (gitClientConfiguration == null) {
            return null;
        }
        File localGitRepository = gitClientConfiguration.checkout;
        return getChildObject(localGitRepository, ".gitattributes");
    }

    /**
     * Reads the whole .gitattributes file as UTF-8 text; a read failure prints the stack trace and
     * gives null, which isActivated treats as LFS not in use.
     */
    private String getFileContent(File fileAttributes) {
        byte[] attributesContent = null;
        try {
            attributesContent = Files.readAllBytes(fileAttributes.toPath());
        } catch (IOException e) {
            e.printStackTrace(); //this is - unexpected situation
        }

        if (attributesContent == null) {
            return null;
        }

        String attributesContentString = null;
        try {
            attributesContentString = new String(attributesContent, Charsets.UTF_8);
        } catch (Exception unexpectedSituation) { }

        return attributesContentString;
    }

    private boolean isActivated(GitClientConfiguration gitClientConfiguration) {
        File dotGitAttributes = getAttributesFile(gitClientConfiguration);

        if (dotGitAttributes == null) {
            return false;
        }

        String attributesContent = getFileContent(dotGitAttributes);
        if (attributesContent == null) {
            return false;
        }

        return attributesContent.toLowerCase().contains("filter=lfs");
    }

    /**
     * Extracts the hash from the pointer's second line by taking everything after the first colon.
     * For content "version ...\noid sha256:abcd1234\nsize 42\n", split drops the trailing empty
     * string and gives three lines, so "oid sha256:abcd1234" yields "abcd1234". Any other line
     * count, no leading "version", no "oid" or no colon gives null, as does any exception such as
     * one from null content.
     */
    private String getLfsHash(byte[] content) {
        try {
            String lfsFileContent = new String(content, Charsets.UTF_8);
            if (!lfsFileContent.startsWith("version")) {
                return null;
            }

            if (!lfsFileContent.contains("oid")) {
                return null;
            }

            String[] split = lfsFileContent.split("\n");
            if (split.length != 3) {
                return null;
            }

            int colonPosition = split[1].indexOf(":");
            if (colonPosition < 0) {
                return null;
            }
            String fileHash = split[1].substring(colonPosition + 1);
            // With CRLF pointers the split on "\n" leaves a trailing "\r"; the trim removes it
            // even where it is not the platform separator.
            fileHash = fileHash.replaceAll(System.lineSeparator(), "");
            fileHash = fileHash.trim();
            return fileHash;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Walks checkout, then .git, lfs and objects one level at a time, and returns null at the
     * first missing or ambiguous level.
     */
    private File getLfsObjectsDirectory(GitClientConfiguration gitClientConfiguration) {
        if (gitClientConfiguration == null) {
            return null;
        }

        File localGitRepository = gitClientConfiguration.checkout;
        File dotGitDirectory = getChildObject(localGitRepository, ".git");
        if (dotGitDirectory == null) {
            return null;
        }

        File lfsDirectory = getChildObject(dotGitDirectory, "lfs");
        if (lfsDirectory == null) {
            return null;
        }

        return getChildObject(lfsDirectory, "objects");
    }

    /**
     * Objects sit two directory levels deep, named by the first and second pairs of hash
     * characters, so "abcd1234" is looked up as objects/ab/cd/abcd1234; a hash under four
     * characters cannot form that path and gives null.
     */
    private File findFile(File objectsDirectory, String fileHash) {
        if ((objectsDirectory == null) || (fileHash == null) || (fileHash.length() < 4)) {
            return null;
        }
        String firstTreeLevelName = fileHash.substring(0, 2); //!Hardcoded: all files should be in 2-levels of depth
        File firstTreeLevel = getChildObject(objectsDirectory, firstTreeLevelName);
        if (firstTreeLevel == null) {
            return null;
        }

        String secondTreeLevelName = fileHash.substring(2, 4);
        File secondTreeLevel = getChildObject(firstTreeLevel, secondTreeLevelName);
        if (secondTreeLevel == null) {
            return null;
        }

        return getChildObject(secondTreeLevel, fileHash);
    }

    private byte[] getFileContent(File file, byte[] defaultContent) {
        if (file == null) {
            return defaultContent;
        }

        byte[] lfsContent = null;
        try {
            lfsContent = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            e.printStackTrace(); //this is - unexpected situation
        }
        if (lfsContent != null) {
            return lfsContent;
        }

        return defaultContent;
    }

    /**
     * Hand-off from prepareData to loadLfsFileContent; prepareData clears both first, so a failed
     * call never leaves the previous file's hash or directory behind.
     */
    private File gitLfsObjectsDirectory = null; //for internal iterations only
    private String realFileContentHash = null; //for internal iterations only

    /**
     * Returns true only when LFS is enabled in the checkout, the changelist reports fileName as
     * LFS-tracked, the pointer yields a hash that Strings.containsData accepts and the objects
     * directory exists; the fields keep whatever was set before the first failing check.
     */
    private boolean prepareData(GitChangelist gitChangelist,
                                String fileName, byte[] defaultContent) throws Exception {
        gitLfsObjectsDirectory = null;
        realFileContentHash = null;

        GitClientConfiguration gitClientConfiguration = gitChangelist.getGitClientConfiguration();

        if (!isActivated(gitClientConfiguration)) {
            return false;
        }

        if (!gitChangelist.isUnderLFS(fileName)) {
            return false;
        }

        realFileContentHash = getLfsHash(defaultContent);
        if (!Strings.containsData(realFileContentHash)) {
            return false;
        }

        gitLfsObjectsDirectory = getLfsObjectsDirectory(gitClientConfiguration);
        if (gitLfsObjectsDirectory == null) {
            return false;
        }

        return true;
    } //prepareData

    /**
     * Looks up the object locally. On a miss it takes the commit's atomic transaction id as the
     * commit hash, asks Git which branches contain it, fetches LFS objects for the first branch
     * listed and repeats the lookup. An empty branch list, a fetch that still leaves the object
     * absent, or a read error all give null.
     */
    private byte[] loadLfsFileContent(GitChangelist gitChangelist) throws Exception {
        File targetFile = findFile(gitLfsObjectsDirectory, realFileContentHash);
        if (targetFile == null) {
            //target file does not exist in the local storage

            String commitHash = gitChangelist.getCommitInfo().getAtomicTransactionId();
            GitFindBranchByCommitCmd findBranchesCmd = new GitFindBranchByCommitCmd(commitHash);
            gitChangelist.getGitClientConfiguration().runStreamCmd(findBranchesCmd);

            List<String> branches = findBranchesCmd.getBranches(); //get branches from which to get the file
            if (0 < branches.size()) {
                GitLFSLoadFileContent loadFileContentCmd = new GitLFSLoadFileContent(branches.get(0), commitHash);
                gitChangelist.getGitClientConfiguration().runStreamCmd(loadFileContentCmd);

                targetFile = findFile(gitLfsObjectsDirectory, realFileContentHash);
            }
        }

        if (targetFile != null) {
            return getFileContent(targetFile, null); //on read error, return null
        }
        return null;
    } //loadLfsFileContent

    /**
     * Never throws: a false prepareData, a null load result or any exception, which is logged,
     * each return defaultContent, the pointer bytes.
     */
    public byte[] getBigFileStorageContent(GitClientConfiguration gitClientConfiguration,
                                           GitChangelist gitChangelist, String fileName, byte[] defaultContent) {

        //defaultContent - content of "Git LFS file system" placeholder
        try {
            if (!prepareData(gitChangelist, fileName, defaultContent)) {
                return defaultContent;
            }

            byte[] results = loadLfsFileContent(gitChangelist);
            if (results == null) {
                return defaultContent;
            }
            return results;

        } catch (Exception exception) {
            String errorMessage = "Unexpected error has occurred while working with Git Large File Storage.";
            log.error(errorMessage, exception);
            return defaultContent;
        }
    } //getBigFileStorageContent
} //class GitLFS
