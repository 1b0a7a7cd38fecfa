/*
 * Reads a file that lists source files one per line, appends those paths after the remaining
 * command-line arguments, and passes the combined array to Utils.invokeOdasaJavac, exiting with
 * its status.
 */
package com.valronix.extractor.java;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Extractor {

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java Extractor FILELIST ...args");
			System.exit(1);
		}
		Path fileList = Paths.get(args[0]);
		List<String> sourceFiles = Files.readAllLines(fileList, StandardCharsets.UTF_8);
		String[] newArgs = new String[args.length - 1 + sourceFiles.size()];
		System.arraycopy(args, 1, newArgs, 0, args.length - 1);
		// Writes through the list view into newArgs, whose tail is exactly sourceFiles.size()
		// long; e.g. args [list, -d, out] with two listed files gives [-d, out, A.java, B.java].
		Collections.copy(Arrays.asList(newArgs).subList(args.length - 1, newArgs.length), sourceFiles);

		int status = Utils.invokeOdasaJavac(0, newArgs);
		System.exit(status);
	}

}
