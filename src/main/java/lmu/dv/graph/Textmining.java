package lmu.dv.graph;

import java.io.File;

import org.jdom.Element;

/**
 * Contract for a text mining component configured with user files and directories.
 */
public interface Textmining {
	public void addToMenu();
	public void prepare();
	public File getUserConfig();
	public void setUserConfigFile(File f);
	public void setUserOutDir(File f);
	public void setUserModChunkDir(File f);
	// start, stop and return number of new nodes
	public int run(int start, int stop, Element conf);
}
