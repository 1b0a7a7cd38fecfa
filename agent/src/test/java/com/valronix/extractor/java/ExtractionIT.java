/*
 * Integration tests that start real compiler processes with the agent attached, or start the
 * extractor's main class directly, and check what the extractor is handed. Each test gets a fresh
 * temporary folder holding two sources, p/A.java and p/B.java, where B refers to A, and a Child
 * set up with the extractor variables. The extractor prints each javac argument on its own line,
 * so most checks look for a run of consecutive output lines. Some tests instead read the argument
 * files the agent leaves under log/ext.
 */
package com.valronix.extractor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import demo.JspcHost;
import demo.ToolHost;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The extraction jobs, each from its own start, with the stand-in extractor. */
public class ExtractionIT {
	/**
	 * Main class of the Kotlin compiler, which is run with java on kotlinc.classpath rather than
	 * through a launcher script.
	 */
	private static final String KOTLINC = "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Child child;
	/**
	 * Paths of the two sources under the temporary root, used both as compiler arguments and as
	 * expected output lines.
	 */
	private String a, b;

	@Before
	public void sources() throws Exception {
		// Runs before each test, so every test starts in an empty folder with its own log and
		// scratch folders.
		child = new Child(tmp.getRoot()).extracting();
		File src = tmp.newFolder("src", "p");
		Files.write(new File(src, "A.java").toPath(), Arrays.asList("package p;", "class A {}"));
		// B uses A, so B cannot compile without A; the two files are always passed together.
		Files.write(new File(src, "B.java").toPath(), Arrays.asList("package p;", "class B { A a; }"));
		a = new File(src, "A.java").getPath();
		b = new File(src, "B.java").getPath();
	}

	/**
	 * Files the agent writes for a run go to the ext subfolder of the log folder, for example
	 * javac.args.
	 */
	private File ext(String name) {
		return new File(tmp.getRoot(), "log/ext/" + name);
	}

	@Test
	public void javacCommandLine() throws Exception {
		// The -J prefix hands the agent option to javac's own JVM, and the =java option selects
		// the Java jobs.
		child.run(Child.JAVAC, "-J-javaagent:" + Child.AGENT + "=java", "-d", "out", a, b);
		assertEquals(child.output(), 0, child.exitCode);
		assertTrue(new File(tmp.getRoot(), "out/p/B.class").isFile());
		// The arguments must appear in this order, as consecutive output lines.
		child.assertPrinted("-d", "out", a, b);
		assertTrue(ext("javac.orig").isFile());
		assertTrue(ext("javac.args").isFile());
		// Any output line containing ERROR fails the test, even when the exit code is 0.
		assertFalse(child.output(), child.output().contains("ERROR"));
	}

	@Test
	public void javaxToolsTask() throws Exception {
		// Here the compiler runs through javax.tools inside ToolHost, so the arguments come from
		// getTask rather than a command line, yet the same four lines are expected.
		child.run(Child.JAVA, "-javaagent:" + Child.AGENT + "=java", "-cp", Child.classes(ToolHost.class), "demo.ToolHost", "out", a, b);
		assertEquals(child.output(), 0, child.exitCode);
		child.assertPrinted("-d", "out", a, b);
	}

	@Test
	public void ecjBatchCompilation() throws Exception {
		// ECJ is given a source folder rather than single files, along with the ECJ-only option
		// -1.8.
		child.run(Child.JAVA, "-javaagent:" + Child.AGENT + "=java", "-jar", System.getProperty("ecj.jar"),
				"-1.8", "-d", "out", "-cp", "lib.jar", "src");
		assertEquals(child.output(), 0, child.exitCode);
		assertTrue(new File(tmp.getRoot(), "out/p/B.class").isFile());
		// ECJ's -1.8 reaches javac as -source 1.8 -target 1.8, and the source folder is replaced
		// by the absolute paths of its .java files; each file is checked on its own, since their
		// order is not fixed.
		child.assertPrinted("-source", "1.8", "-target", "1.8", "-d", "out", "-cp", "lib.jar");
		child.assertPrinted(new File(a).getAbsolutePath());
		child.assertPrinted(new File(b).getAbsolutePath());
	}

	@Test
	public void plainJspcFromItsOwnLoader() throws Exception {
		// JspC runs from a loader with no parent, apart from the agent's class path, and generates
		// Java sources for the webapp's pages.
		File webapp = new File(getClass().getResource("/jsp/src/main/webapp").toURI());
		// JSP extraction only takes place with this variable set to true.
		child.env.put("CODEQL_EXTRACTOR_JAVA_JSP", "true");
		child.run(Child.JAVA, "-javaagent:" + Child.AGENT + "=java", "-cp", Child.classes(JspcHost.class), "demo.JspcHost",
				System.getProperty("jspc.classpath"), "-webapp", webapp.getPath(), "-d", "out", "-compile");
		assertEquals(child.output(), 0, child.exitCode);
		File out = new File(tmp.getRoot(), "out");
		// The output folder is expected as an absolute path, followed directly by -cp.
		child.assertPrinted("-d", out.getPath(), "-cp");
		child.assertPrinted(new File(out, "org/apache/jsp/index_jsp.java").getPath());
	}

	private void kotlinc(String... options) throws Exception {
		String classpath = System.getProperty("kotlinc.classpath");
		String stdlib = null;
		// The last class path entry whose name starts with kotlin-stdlib- is kept; it is passed
		// explicitly because -no-stdlib stops kotlinc from adding it itself.
		for (String jar : classpath.split(File.pathSeparator)) {
			if (new File(jar).getName().startsWith("kotlin-stdlib-")) {
				stdlib = jar;
			}
		}
		Files.write(tmp.newFile("K.kt").toPath(), Arrays.asList("class K { fun f(): Int = 1 }"));
		// Invocation traps are written under trap/invocations in this folder.
		child.env.put("CODEQL_EXTRACTOR_JAVA_TRAP_DIR", new File(tmp.getRoot(), "trap").getPath());
		List<String> command = new ArrayList<>(Arrays.asList(Child.JAVA, "-javaagent:" + Child.AGENT + "=kotlin", "-cp", classpath, KOTLINC));
		command.addAll(Arrays.asList(options));
		// These seven arguments come after any extra options, so with no options -no-stdlib is
		// argument 0 and K.kt is argument 6, as the trap checks below expect.
		command.addAll(Arrays.asList("-no-stdlib", "-no-reflect", "-cp", stdlib, "-d", "out", "K.kt"));
		child.run(command.toArray(new String[0]));
	}

	@Test
	public void kotlincGetsThePluginAndWritesTheInvocationTrap() throws Exception {
		kotlinc();
		assertEquals(child.output(), 0, child.exitCode);
		assertTrue(new File(tmp.getRoot(), "out/K.class").isFile());
		// One kotlinc run must leave exactly one invocation trap.
		File[] traps = new File(tmp.getRoot(), "trap/invocations").listFiles();
		assertEquals(1, traps.length);
		String trap = new String(Files.readAllBytes(traps[0].toPath()), "UTF-8");
		// The trap must name an extractor under the tools folder of the extractor root.
		assertTrue(trap, trap.contains("// Using extractor: " + System.getProperty("stubs.root") + "/tools/"));
		assertTrue(trap, trap.contains("compilation_args(#compilation, 0, \"-no-stdlib\")"));
		assertTrue(trap, trap.contains("compilation_args(#compilation, 6, \"K.kt\")"));
	}

	@Test
	public void kotlincTooNewWritesADiagnosticAndStops() throws Exception {
		File diagnostics = tmp.newFolder("diagnostics");
		// Lowers the highest allowed Kotlin version to 2.1.0, below the compiler on the class
		// path, which the diagnostic reports as 2.2.0.
		child.env.put("CODEQL_EXTRACTOR_KOTLIN_OVERRIDE_MAXIMUM_VERSION_LIMIT", "2.1.0");
		child.env.put("CODEQL_EXTRACTOR_JAVA_DIAGNOSTIC_DIR", diagnostics.getPath());
		kotlinc();
		// The run must fail and leave no class file, which shows that compilation stopped before
		// any output was written.
		assertNotEquals(0, child.exitCode);
		assertFalse(new File(tmp.getRoot(), "out/K.class").exists());
		String json = new String(Files.readAllBytes(new File(diagnostics, "kotlin-version-too-new.json").toPath()), "UTF-8");
		assertTrue(json, json.contains("(`2.2.0`)") && json.contains("lower than 2.1.0"));
	}

	private void extractor(String... options) throws Exception {
		Files.write(new File(tmp.getRoot(), "files.list").toPath(), Arrays.asList(a, b));
		// Runs the extractor's main class with the agent jar as the class path, the file list
		// first and the options after it.
		List<String> command = new ArrayList<>(Arrays.asList(Child.JAVA, "-cp", Child.AGENT, "com.valronix.extractor.java.Extractor", "files.list"));
		command.addAll(Arrays.asList(options));
		child.run(command.toArray(new String[0]));
	}

	@Test
	public void extractorRunsOnAFileList() throws Exception {
		// Extra spaces around and between the extractor's JVM arguments make no arguments of their own.
		child.env.put("VALRONIX_JAVA_EXTRACTOR_JVM_ARGS", " -Done=1  -Dtwo=2");
		// The options are expected before the listed files in the output.
		extractor("-d", "out", "-g");
		assertEquals(child.output(), 0, child.exitCode);
		child.assertPrinted("-d", "out", "-g", a, b);
	}

	@Test
	public void extractorInProcessAndWithoutArguments() throws Exception {
		// With this variable set, the build runs in the same JVM and announces that with a line of
		// its own.
		child.env.put("ODASA_JAVAC_IN_PROCESS", "true");
		extractor("-d", "out");
		assertEquals(child.output(), 0, child.exitCode);
		child.assertPrinted("Running ODASA build in process...");
		child.assertPrinted("-d", "out", a, b);

		// With no arguments, the extractor exits with 1 and prints its usage line.
		child.run(Child.JAVA, "-cp", Child.AGENT, "com.valronix.extractor.java.Extractor");
		assertEquals(1, child.exitCode);
		child.assertPrinted("usage: java Extractor FILELIST ...args");
	}

	private List<String> extractedArgs(String... options) throws Exception {
		// Deletes files left by an earlier call in the same test, so javac.args is read from this
		// run; listFiles returns null while the folder does not exist yet.
		File[] earlier = new File(tmp.getRoot(), "log/ext").listFiles();
		for (File file : earlier == null ? new File[0] : earlier) {
			file.delete();
		}
		extractor(options);
		return Files.readAllLines(ext("javac.args").toPath());
	}

	private static void assertHolds(List<String> args, String... expected) {
		assertTrue(args.toString(), Collections.indexOfSubList(args, Arrays.asList(expected)) >= 0);
	}

	@Test
	public void versionRules() throws Exception {
		// Versions below 8 are raised to 8: -source 1.6 and -target 7 both become 8.
		List<String> args = extractedArgs("-source", "1.6", "-target", "7");
		assertHolds(args, "-source", "8", "-target", "8");

		// The --release=N form is rewritten in place as well, and stays ahead of the sources.
		args = extractedArgs("--release=7");
		assertHolds(args, "--release=8", a);

		// A source version that is too new, 30, is lowered to 25 and --enable-preview is added;
		// the run then fails and no JDK version line is printed.
		args = extractedArgs("-source", "30");
		assertNotEquals(0, child.exitCode);
		assertFalse(child.output(), child.printed("JDK version: " + System.getProperty("java.specification.version")));
		assertHolds(args, "-source", "25");
		assertTrue(args.toString(), args.contains("--enable-preview"));

		// A preview request with -source 12 becomes -source 14 without --enable-preview, and the
		// run succeeds.
		args = extractedArgs("--enable-preview", "-source", "12");
		assertEquals(0, child.exitCode);
		assertHolds(args, "-source", "14");
		assertFalse(args.toString(), args.contains("--enable-preview"));
	}

	@Test
	public void argFileVersionsAreRewrittenInACopy() throws Exception {
		File options = tmp.newFile("options");
		List<String> lines = Arrays.asList("-source", "7", "-d", "out", a, b);
		Files.write(options.toPath(), lines);
		// The arguments come from an @ file, so any version change must be made in a copy.
		child.run(Child.JAVAC, "-J-javaagent:" + Child.AGENT + "=java", "@" + options);
		assertEquals(child.output(), 0, child.exitCode);
		List<String> args = Files.readAllLines(ext("javac.args").toPath());
		String replacement = args.get(args.size() - 1);
		// The last argument must be an @ reference to a file in the scratch folder whose name
		// starts with replacement-args-file-, holding the original lines with -source 7 raised to
		// 8.
		assertTrue(args.toString(), replacement.startsWith("@" + new File(tmp.getRoot(), "scratch/replacement-args-file-")));
		assertEquals(Arrays.asList("-source", "8", "-d", "out", a, b), Files.readAllLines(Paths.get(replacement.substring(1))));
		assertTrue(ext("javac.args.aux").isFile());
		assertTrue(ext("javac.args.aux.modified").isFile());
		// The original argument file must stay unchanged.
		assertEquals(lines, Files.readAllLines(options.toPath()));
	}

	@Test
	public void noExtractionWithoutTheVariablesOrWhenJavaIsDisabled() throws Exception {
		// With the Java jobs disabled, javac still compiles but hands nothing to the extractor.
		child.env.put("CODEQL_EXTRACTOR_JAVA_AGENT_DISABLE_JAVA", "true");
		child.run(Child.JAVAC, "-J-javaagent:" + Child.AGENT + "=java", "-d", "out", a, b);
		assertEquals(child.output(), 0, child.exitCode);
		assertFalse(child.output(), child.printed(a));

		child.env.remove("CODEQL_EXTRACTOR_JAVA_AGENT_DISABLE_JAVA");
		// Without the extractor root, javac still compiles, but no arguments are printed and no
		// javac.args is written.
		child.env.remove("CODEQL_EXTRACTOR_JAVA_ROOT");
		child.run(Child.JAVAC, "-J-javaagent:" + Child.AGENT + "=java", "-d", "out", a, b);
		assertEquals(child.output(), 0, child.exitCode);
		assertTrue(new File(tmp.getRoot(), "out/p/B.class").isFile());
		assertFalse(child.output(), child.printed(a));
		assertFalse(ext("javac.args").exists());
	}
}
