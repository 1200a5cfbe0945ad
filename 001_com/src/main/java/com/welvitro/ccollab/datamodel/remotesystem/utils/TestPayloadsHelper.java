/*
 * Records HTTP payloads to files in numbered case directories under a per-token test data
 * directory and reads them back by request. saveWebhookPayload opens a new case directory;
 * saveJsonByUrl and saveBytesByUrl store GET responses in the newest case and set
 * CURRENT_TEST_CASE; getJsonByUrl and getBytesByUrl find files whose names contain the
 * request-derived name inside that case. makeFilenameFromUri builds the names on both sides, so a
 * save and a lookup for the same request agree. Lookups call contains with CURRENT_TEST_CASE, so a
 * save must run on the same thread first.
 */
package com.welvitro.ccollab.datamodel.remotesystem.utils;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.util.PathUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;

public class TestPayloadsHelper {

    /**
     * Each thread gets its own helper, so CURRENT_TEST_CASE is kept per thread and is not seen by
     * other threads.
     */
    private static ThreadLocal<TestPayloadsHelper> instance = new ThreadLocal<TestPayloadsHelper>();

    /**
     * Creates the helper lazily on the first call from a thread; later calls on that thread return
     * the same object.
     */
    public static TestPayloadsHelper getInstance() {
        TestPayloadsHelper helper = instance.get();
        if (helper == null) {
            instance.set(new TestPayloadsHelper());
        }
        return instance.get();
    }

    /**
     * Holds "case_N" after saveBytesToFile runs; getBytesFromFile only accepts paths that contain
     * it.
     */
    public String CURRENT_TEST_CASE;

    private static final Log log = LogFactory.getLog(TestPayloadsHelper.class);
    private static final String RS_PREFIX = "/remotesystem/integration/";

    public void saveWebhookPayload(String json, RemoteSystemToken token) {
        try {
            String dir = PathUtils.getJUnitDataDirectory() + RS_PREFIX + token.name().toLowerCase();
            // String.replace swaps every occurrence of "tomcat" in the path, not just the first.
            dir = dir.replace("tomcat", "collab-datamodel");

            // Files.walk also counts the root and any nested directories, so numbering starts at
            // 1: an empty root gives count 1 and case_1, then root plus case_1 gives case_2. A
            // missing root throws and is only logged.
            long dirNumber = Files.walk(Paths.get(dir)).filter(path -> Files.isDirectory(path)).count();
            String caseDir = dir + "/case_" + dirNumber;
            // If the case directory already exists this throws FileAlreadyExistsException, an
            // IOException, and no payload is written.
            Files.createDirectory(Paths.get(caseDir));
            Path path = Paths.get(caseDir + "/payload.json");
            Files.createFile(path);

            Files.write(path, json.getBytes(StandardCharsets.UTF_8));

        } catch (IOException e) {
            // Failures are logged at info level and never passed to the caller.
            log.info(e, e);
        }
    }

    public void saveJsonByUrl(HttpRequestBase httpRequest, String json, RemoteSystemToken token) {
        if (!httpRequest.getMethod().equals("GET")) { //save only GET response
            return;
        }

        // No extra query parameters, so the name comes from the request URI and any diff header
        // only.
        String filename = makeFilenameFromUri(httpRequest, new HashMap<>());
        saveJsonToFile(filename, json, token);
    }

    public void saveJsonToFile(String filename, String json, RemoteSystemToken token) {
        saveBytesToFile(filename, json.getBytes(StandardCharsets.UTF_8), token);
    }

    public void saveBytesByUrl(HttpRequestBase httpRequest, byte[] json, RemoteSystemToken token) {
        if (!httpRequest.getMethod().equals("GET")) { //save only GET response
            return;
        }

        String filename = makeFilenameFromUri(httpRequest, new HashMap<>());
        saveBytesToFile(filename, json, token);
    }

    /**
     * Writes into case_(count-1), the newest case created by saveWebhookPayload. For example, root
     * plus case_1 and case_2 gives count 3, so the file lands in case_2.
     */
    public void saveBytesToFile(String filename, byte[] arr, RemoteSystemToken token) {
        try {
            String dir = PathUtils.getJUnitDataDirectory() + RS_PREFIX + token.name().toLowerCase();
            dir = dir.replace("tomcat", "collab-datamodel");

            long dirNumber = Files.walk(Paths.get(dir)).filter(path -> Files.isDirectory(path)).count();
            String file = dir + "/case_" + (dirNumber - 1) + "/" + filename;
            // Set before the file is created, so it changes even when the write later fails.
            CURRENT_TEST_CASE = "case_" + (dirNumber - 1);
            Path path = Paths.get(file);
            // createFile fails if the file already exists, so the first recorded response for a
            // name is kept and later ones are dropped.
            Files.createFile(path);

            Files.write(path, arr);

        } catch (FileAlreadyExistsException e) {
            log.info(e);
        } catch (IOException e) {
            log.info(e, e);
        }
    }

    public String getJsonByUrl(HttpRequestBase httpRequest, Map<String, Object> queryParams, RemoteSystemToken token) {
        String key = makeFilenameFromUri(httpRequest, queryParams);
        return getJsonFromFile(key, token);
    }

    public String getJsonFromFile(String filename, RemoteSystemToken token) {
        return new String(getBytesFromFile(filename, token), StandardCharsets.UTF_8);
    }

    /**
     * Unlike the save methods, this path skips the "tomcat" replacement. A missing file or an I/O
     * error returns an empty array, which getJsonFromFile turns into "".
     */
    public byte[] getBytesFromFile(String filename, RemoteSystemToken token) {
        try {

            String searchName;
            // Names over 217 characters become their first 200 characters plus ".json"; a
            // 250-character name becomes 205. makeFilenameFromUri never exceeds 215, so this only
            // affects names from other sources.
            if (filename.length() > 217) {
                searchName = filename.substring(0, 200) + ".json";
            } else {
                searchName = filename;
            }

            Optional<Path> path;
            try (Stream<Path> walk = Files.walk(Paths.get(PathUtils.getJUnitDataDirectory() + RS_PREFIX + token.name().toLowerCase()))) {
                // Matching is by substring on both the file name and the full path, and the first
                // hit in walk order wins.
                path = walk
                    .filter(filePath -> Files.isRegularFile(filePath))
                    .filter(file -> file.getFileName().toString().contains(searchName) && file.toString().contains(CURRENT_TEST_CASE))
                    .findFirst();
            }

            return path.isPresent() ? Files.readAllBytes(path.get()) : new byte[]{};

        } catch (IOException e) {
            log.info(e);
            return new byte[]{};
        }
    }

    private String makeFilenameFromUri(HttpRequestBase httpRequest, Map<String, Object> queryParams) {
        String filename;
        try {
            URIBuilder uriBuilder = new URIBuilder(httpRequest.getURI().toString());
            for (Map.Entry<String, Object> dataEntry : queryParams.entrySet()) {
                uriBuilder.addParameter(dataEntry.getKey(), dataEntry.getValue().toString());
            }
            // diff requests differ from plain ones only by a header, so it becomes part of the file name
            Arrays.stream(httpRequest.getAllHeaders()).filter(header -> header.getValue().equals("application/vnd.github.VERSION.diff"))
                .forEach(header -> uriBuilder.addParameter(header.getName(), header.getValue()));

            filename = uriBuilder.build()
                    .toString()
                    .replace("http://", "")
                    .replace("https://", "")
                    .replace('/', '_')
                    .replace("?", "__");

            // Caps the name at 210 characters, so with ".json" it is at most 215 long.
            filename = filename.length() > 210 ? filename.substring(0, 210) : filename;
            return filename + ".json";
        } catch (URISyntaxException e) {
            log.info("Cannot construct file from http request: " + e);
        }
        // An empty name matches every file name in getBytesFromFile's contains check.
        return "";
    }

    public byte[] getBytesByUrl(HttpRequestBase httpRequest, Map<String, Object> queryParams, RemoteSystemToken token) {
        String key = makeFilenameFromUri(httpRequest, queryParams);
        return getBytesFromFile(key, token);
    }
}
