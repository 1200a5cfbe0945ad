// Stand-in for the SourceGear Vault client library (VelveVex.GetOptions); only the members the project calls. No Vault server is reached through it.
package VelveVex;

public class GetOptions {
	public int Merge;
	public boolean Recursive;
	public int MakeWritable;
	public int SetFileTime;
	public int PerformDeletions;
	public int OverrideEOL;
}
