// Stand-in for the SourceGear Vault client library (BrataZa.VaultNameValueCollection); only the members the project calls. No Vault server is reached through it.
package BrataZa;

public class VaultNameValueCollection {
}
