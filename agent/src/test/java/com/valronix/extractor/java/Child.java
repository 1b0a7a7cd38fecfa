package com.valronix.extractor.java;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Runs a command in a child process in a folder of its own, and keeps its exit code and output. */
final class Child {
	static final String AGENT = System.getProperty("agent.jar");
	static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();
	static final String JAVAC = new File(System.getProperty("java.home"), "bin/javac").getPath();

	final File dir;
	final Map<String, String> env = new HashMap<>();
	int exitCode;
	List<String> lines;

	Child(File dir) {
		this.dir = dir;
	}

	/** The class folder (or jar) that holds the given class, for a child's class path. */
	static String classes(Class<?> host) throws Exception {
		// The location goes through a URI, so escaped characters such as spaces come back as plain
		// path characters.
		return new File(host.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	/** Sets the extractor root (the stand-ins), and the log and scratch folders, in dir. */
	Child extracting() {
		File scratch = new File(dir, "scratch");
		scratch.mkdirs();
		env.put("CODEQL_EXTRACTOR_JAVA_ROOT", System.getProperty("stubs.root"));
		env.put("CODEQL_EXTRACTOR_JAVA_LOG_DIR", new File(dir, "log").getPath());
		env.put("CODEQL_EXTRACTOR_JAVA_SCRATCH_DIR", scratch.getPath());
		return this;
	}

	Child run(String... command) throws Exception {
		// Standard error is merged into standard output, so one reader drains both pipes and the
		// lines keep their relative order.
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
		builder.environment().putAll(env);
		Process process = builder.start();
		lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				lines.add(line);
			}
		}
		// The wait comes after the output has been read to its end, because a child blocked on a
		// full pipe would never exit.
		exitCode = process.waitFor();
		return this;
	}

	String output() {
		return String.join("\n", lines);
	}

	/** Whether the output holds these lines one after another. */
	boolean printed(String... expected) {
		// The expected lines must be adjacent and in order. A match at index 0 counts, hence the
		// >= 0.
		return Collections.indexOfSubList(lines, Arrays.asList(expected)) >= 0;
	}

	void assertPrinted(String... expected) {
		assertTrue("expected " + Arrays.toString(expected) + " in:\n" + output(), printed(expected));
	}
}
