/*
 * Builds copies of the Maven fixture projects with the agent passed through MAVEN_OPTS, and checks
 * the arguments that reach the extractor. build copies a fixture into the temporary folder and
 * sets the extractor variables and the JSP switch. It then runs mvn in batch and quiet mode
 * against the given local repository, and asserts a zero exit before handing the Child back to the
 * test.
 */
package com.valronix.extractor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Takari and JSP jobs, inside Maven builds of the fixture projects, with the agent in MAVEN_OPTS. */
public class MavenHostsIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Copies the fixture project and runs Maven on it up to the given phase. */
	private Child build(String fixture, String phase, boolean jsp) throws Exception {
		Path from = Paths.get(getClass().getResource("/" + fixture).toURI());
		Path to = tmp.getRoot().toPath().resolve(fixture);
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Files.walk lists each folder before its contents, starting with the root itself,
				// so every target folder exists before files are copied into it.
				Files.copy(file, to.resolve(from.relativize(file).toString()));
			}
		}
		Child child = new Child(to.toFile()).extracting();
		child.env.put("MAVEN_OPTS", "-javaagent:" + Child.AGENT + "=java");
		child.env.put("CODEQL_EXTRACTOR_JAVA_JSP", String.valueOf(jsp));
		String mvn = new File(System.getProperty("maven.home"), "bin/mvn").getPath();
		// -q keeps Maven's own output small and -B turns off interactive output, so the lines
		// printed by the extractor are easy to match.
		child.run(mvn, "-B", "-q", "-Dmaven.repo.local=" + System.getProperty("maven.repo.local"), phase);
		assertEquals(child.output(), 0, child.exitCode);
		return child;
	}

	@Test
	public void takariJdtCompilation() throws Exception {
		Child child = build("takari", "compile", false);
		// The Takari fixture is expected to compile at version 11, reported as -source 11 -target
		// 11, with an absolute target/classes folder.
		child.assertPrinted("-source", "11", "-target", "11");
		child.assertPrinted("-d", new File(child.dir, "target/classes").getPath());
		child.assertPrinted(new File(child.dir, "src/main/java/demo/Shop.java").getPath());
		child.assertPrinted(new File(child.dir, "src/main/java/demo/Item.java").getPath());
	}

	@Test
	public void jspcCompilationOnlyWithTheJspVariable() throws Exception {
		Child child = build("jsp", "process-classes", true);
		File classes = new File(child.dir, "target/classes");
		child.assertPrinted("-d", classes.getPath(), "-cp");
		child.assertPrinted(new File(classes, "org/apache/jsp/index_jsp.java").getPath());
		assertTrue(new File(classes, "org/apache/jsp/index_jsp.class.smap").isFile());

		// The second build needs an empty folder, because Files.copy without a replace option
		// fails on files that already exist.
		tmp.delete();
		tmp.create();
		child = build("jsp", "process-classes", false);
		classes = new File(child.dir, "target/classes");
		assertTrue(new File(classes, "org/apache/jsp/index_jsp.class").isFile());
		// Without the JSP variable the page still compiles, but its generated Java source is not
		// printed and no .smap file is left.
		assertFalse(child.output(), child.output().contains("index_jsp.java"));
		assertFalse(new File(classes, "org/apache/jsp/index_jsp.class.smap").exists());
	}
}
