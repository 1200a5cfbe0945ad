package com.welvitro.ccollab.jsonrpc.impl;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.jsonrpc.session.Metadata;

import java.io.IOException;
import java.io.InputStream;

public interface Service {
  void setContext(Context ctx);
  
  interface FileStreamProvider {
    
    /**
     * Returns an input stream for reading the specified path.
     * 
     * @param absoluteFilePath - The absolute path of the file.
     * @return An input stream for reading the file.
     * 
     * @throws IOException if the file could not be opened for any reason.
     */
    public InputStream getStream(String absoluteFilePath) throws IOException;
  }
  
  interface Context {
    
    /**
     * Returns the data model for the current servlet request.
     * 
     * @return The Engine instance active for the current servlet request.
     */
    Engine getEngine();
    
    /**
     * Returns the authenticated user for the current servlet request.
     * 
     * @return The User instance that was authenticated for the current servlet request,
     * or <code>null</code> if no user has authenticated.
     */
    User getAuthenticatedUser();
    
    /**
     * Returns the metadata for the current servlet request.
     * 
     * @return The last set metadata for the current request or <code>null</code> if the 
     * request has not included any metadata yet.
     */
    Metadata getMetaData();
    
    /**
     * Updates the authenticated user for the current servlet request.
     * 
     * @param authenticatedUser - The User instance representing the authenticated user for
     * the servlet request.
     */
    void setAuthenticatedUser(User authenticatedUser);
    
    void setMetaData(Metadata metaData);

    /**
     * Gets a provider for file streams.
     * @return The provider with the current authentication context.
     */
    FileStreamProvider getFileStreamProvider();
  }
}
