/*
 * Parses the whole multipart body in the constructor, which consumes the wrapped request's stream.
 * Form fields become parameters, gathered per name in the order they first appear. File parts are
 * kept by field name. The parameter methods answer only from this parsed map, so values of the
 * wrapped request such as its query string are not seen here.
 */
package com.welvitro.upload;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Reads a multipart/form-data request: its form fields are answered as the request's parameters,
 * and its uploaded files are kept by field name.
 */
public class MultipartRequestWrapper extends HttpServletRequestWrapper {

    private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
    /**
     * Keyed only by field name, so when two file parts share a name the later one replaces the
     * earlier.
     */
    private final Map<String, FileItem> files = new HashMap<String, FileItem>();

    public MultipartRequestWrapper(HttpServletRequest request) throws ServletException, UnsupportedEncodingException {
        super(request);
        // Field text is decoded with the request's declared charset, or UTF-8 when none is
        // declared. An unknown charset name makes getString throw UnsupportedEncodingException.
        String encoding = request.getCharacterEncoding() == null ? "UTF-8" : request.getCharacterEncoding();
        // Insertion order is kept, and repeated fields keep every value in arrival order: tag=a,
        // name=x, tag=b gives tag to [a, b] and name to [x].
        Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
        try {
            for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
                if (item.isFormField()) {
                    if (!values.containsKey(item.getFieldName())) {
                        values.put(item.getFieldName(), new ArrayList<String>());
                    }
                    values.get(item.getFieldName()).add(item.getString(encoding));
                } else {
                    files.put(item.getFieldName(), item);
                }
            }
        } catch (FileUploadException e) {
            throw new ServletException("Could not read the uploaded data: " + e.getMessage(), e);
        }
        // Converts to arrays once here, so each lookup returns the stored array without copying.
        for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            parameters.put(entry.getKey(), entry.getValue().toArray(new String[0]));
        }
    }

    @Override
    public String getParameter(String name) {
        String[] value = parameters.get(name);
        // Every stored array has at least one entry, because a name is only added together with
        // its first value. So value[0] is the field's first occurrence.
        return value == null ? null : value[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        return parameters.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // Callers cannot add or remove names through this view.
        return Collections.unmodifiableMap(parameters);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    /**
     * @return the uploaded file of the given field, or null
     */
    public FileItem getUploadFile(String name) {
        return files.get(name);
    }

    /**
     * @return the uploaded files by field name
     */
    public Map<String, FileItem> getFilesMap() {
        // Returns the live map, so changes a caller makes are seen by getUploadFile.
        return files;
    }
}
