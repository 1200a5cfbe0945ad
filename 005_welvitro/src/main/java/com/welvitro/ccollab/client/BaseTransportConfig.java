/*
 * Holds the connection settings that transport configurations share: server URL, user name,
 * password, proxy host and port, and a client interface. Values either start empty or are copied
 * from global options, and each setter returns the concrete subtype so calls can be chained. The
 * password is normalised the same way on both paths.
 */
package com.welvitro.ccollab.client;

import com.welvitro.beans.IGlobalOptions;

import java.net.URL;

import org.apache.commons.lang.StringUtils;

/**
 * The self-referencing bound lets each setter return the subclass type, so a chain of setters
 * keeps the subclass's own methods available.
 */
public abstract class BaseTransportConfig<T extends BaseTransportConfig<T>> {

   protected BaseTransportConfig() {
   }

   protected BaseTransportConfig(IGlobalOptions options) {
      url = options.getUrl();
      username = options.getUser();
      password = StringUtils.defaultString(options.getPassword());
      proxyHost = options.getServerProxyHost();
      proxyPort = options.getServerProxyPort();
   }

   @SuppressWarnings("unchecked")
   protected T self() {
      // The unchecked cast is correct only while every subclass declares itself as T.
      return (T)this;
   }

   private URL url;
   private String username;
   private String password;
   private String proxyHost;
   private String proxyPort;
   private ICollabClientInterface clientInterface;

   public URL getUrl() {
      return url;
   }

   public T setUrl(URL url) {
      this.url = url;
      return self();
   }

   public String getUsername() {
      return username;
   }

   public T setUsername(String username) {
      this.username = username;
      return self();
   }

   public String getPassword() {
      return password;
   }

   public T setPassword(String password) {
      // A null password is stored as an empty string, matching the options constructor; with the
      // no-argument constructor the field stays null until this is called.
      this.password = StringUtils.defaultString(password);
      return self();
   }

   public String getProxyHost() {
      return proxyHost;
   }

   public T setProxyHost(String proxyHost) {
      this.proxyHost = proxyHost;
      return self();
   }

   public String getProxyPort() {
      return proxyPort;
   }

   public T setProxyPort(String proxyPort) {
      this.proxyPort = proxyPort;
      return self();
   }

   public ICollabClientInterface getClientInterface() {
      return clientInterface;
   }

   public T setClientInterface(ICollabClientInterface clientInterface) {
      this.clientInterface = clientInterface;
      return self();
   }
}
