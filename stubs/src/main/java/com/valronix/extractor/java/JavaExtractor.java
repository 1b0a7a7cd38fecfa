/*
 * A plain stand-in for the Java extractor, which cannot be had here. It prints the JDK version and
 * each javac argument it is handed, one a line, and extracts nothing.
 */
package com.valronix.extractor.java;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class JavaExtractor {

	/**
	 * Takes <code>[--special-sourcepath-handling] --jdk-version N --javac-args @@@ARGSFILE</code>,
	 * ARGSFILE holding one javac argument a line. Returns normally, since it may run inside the
	 * compiler's JVM.
	 */
	public static void main(String[] args) throws IOException {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--jdk-version") && i + 1 < args.length) {
				System.out.println("JDK version: " + args[++i]);
			} else if (args[i].equals("--javac-args") && i + 1 < args.length) {
				String argsFile = args[++i].substring("@@@".length());
				for (String arg : Files.readAllLines(Paths.get(argsFile), StandardCharsets.UTF_8)) {
					System.out.println(arg);
				}
			} else {
				System.out.println(args[i]);
			}
		}
	}
}
