/*
 * Unit tests for ECJInterceptor.convertEcjArgsToJavacArgs, which turns ECJ's expanded command-line
 * arguments into the javac arguments handed to the extractor.
 */
package com.valronix.extractor.java.interceptors;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The conversion of ECJ's expanded arguments to javac's. */
public class ECJInterceptorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static List<String> convert(String... ecjArgs) {
		return Arrays.asList(ECJInterceptor.convertEcjArgsToJavacArgs(ecjArgs));
	}

	@Test
	public void optionsAreConvertedOrDropped() {
		// The bracketed access rules are stripped from the class path, and -7 becomes -source 1.7
		// -target 1.7. -d none and -unknown are dropped, and -warn:none becomes -nowarn.
		assertEquals(Arrays.asList("-classpath", "a.jar:b.jar", "-source", "1.7", "-target", "1.7", "-encoding", "UTF-8", "-nowarn"),
				convert("-classpath", "[-p/*]a.jar:b.jar[+q/*]", "-7", "-d", "none", "-unknown", "-encoding", "UTF-8", "-warn:none"));
		// 11.0 is shortened to 11, and -maxProblems 5 sets both -Xmaxerrs and -Xmaxwarns to 5; a
		// trailing -d with no value is dropped.
		assertEquals(Arrays.asList("-source", "11", "-Xmaxerrs", "5", "-Xmaxwarns", "5"),
				convert("-source", "11.0", "-maxProblems", "5", "-d"));
	}

	@Test
	public void directoriesAreExpandedToTheirJavaFiles() throws Exception {
		File dir = tmp.newFolder("src", "p");
		File a = new File(dir, "A.java");
		a.createNewFile();
		new File(dir, "notes.txt").createNewFile();
		// A folder is replaced by the absolute paths of the .java files under it; other files and
		// missing paths are left out.
		assertEquals(Arrays.asList("-d", "out", a.getAbsolutePath()),
				convert("-d", "out", tmp.getRoot() + "/src", tmp.getRoot() + "/missing"));
	}

	@Test
	public void groovySourcesAddTheOutputToTheClasspath() throws Exception {
		File groovy = tmp.newFile("G.groovy");
		// A Groovy source is not passed on, but it adds the output folder after the class path in
		// a second -cp; with -d none, nothing is added.
		assertEquals(Arrays.asList("-cp", "lib.jar", "-d", "out", "-cp", "lib.jar" + File.pathSeparator + "out"),
				convert("-cp", "lib.jar", groovy.getPath(), "-d", "out"));
		assertEquals(Arrays.asList("-cp", "lib.jar"), convert("-cp", "lib.jar", groovy.getPath(), "-d", "none"));
	}
}
