// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.httpclient.Credentials); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core.httpclient;

public interface Credentials {
}
