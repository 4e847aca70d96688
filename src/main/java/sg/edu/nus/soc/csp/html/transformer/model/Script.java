/*
 * Pairs an output path with text and writes the text only when toFile is called; nothing is
 * written at construction.
 */
package sg.edu.nus.soc.csp.html.transformer.model;

import sg.edu.nus.soc.csp.html.util.Utils;

/**
 * A generated file: the path it is written to and its text.
 */
public class Script {

	private String fileName;
	private String content;

	public Script(String fileName, String content) {
		this.fileName = fileName;
		this.content = content;
	}

	/**
	 * Overwrites the file; failures are only printed, as in Utils.toFile.
	 */
	public void toFile() {
		Utils.toFile(fileName, content);
	}

}
