/*
 * Runs demo programs under the agent with tracing options, and checks the trace files, the call
 * log and the warnings. runDemo starts a program at intercept verbosity 1 and requires a given
 * line in its output, so each test first proves that the program itself ran. runShop uses
 * demo.Shop, and gunzip reads the compressed traces.
 */
package com.valronix.extractor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import demo.Shop;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The tracing jobs and the agent's option handling, on demo.Shop. */
public class TracingIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Child runDemo(String options, String main, String printed) throws Exception {
		Child child = new Child(tmp.getRoot());
		// The option tests look for the [WARN] lines that the agent prints at this verbosity.
		child.env.put("VALRONIX_JAVA_INTERCEPT_VERBOSITY", "1");
		child.run(Child.JAVA, "-javaagent:" + Child.AGENT + "=" + options, "-cp", Child.classes(Shop.class), main);
		assertTrue(child.output(), child.printed(printed));
		return child;
	}

	private Child runShop(String options) throws Exception {
		// 27 is total(2, 3) + total(4, 5) + discount(), that is 6 + 20 + 1.
		return runDemo(options, "demo.Shop", "27");
	}

	private File onlyFile(File dir) {
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		return files[0];
	}

	@Test
	public void traceWritesEveryMethodEntryToAFileInTheFolder() throws Exception {
		File dir = tmp.newFolder("trace");
		runShop("trace:" + dir);
		String trace = new String(Files.readAllBytes(onlyFile(dir).toPath()), StandardCharsets.UTF_8);
		assertTrue(trace, trace.contains("Intercepted demo/Shop main (([Ljava/lang/String;)V)"));
		// A leading - marks a call nested inside another traced method, as total and discount are
		// both called from main.
		assertTrue(trace, trace.contains("-Intercepted demo/Shop total ((II)I)"));
		assertTrue(trace, trace.contains("-Intercepted demo/Shop discount (()I)"));
	}

	@Test
	public void traceGzipWritesTheSameLinesCompressed() throws Exception {
		File dir = tmp.newFolder("trace");
		runShop("trace:gzip:" + dir);
		String trace = gunzip(onlyFile(dir));
		assertTrue(trace, trace.contains("-Intercepted demo/Shop total ((II)I)"));
	}

	@Test
	public void traceGzipKeepsEveryLineOfConcurrentThreads() throws Exception {
		File dir = tmp.newFolder("trace");
		runDemo("trace:gzip:" + dir, "demo.Workers", "done");
		String trace = gunzip(onlyFile(dir));
		// Four threads each call step 2000 times, so 8000 lines are expected; a lost or merged
		// line changes the count.
		assertEquals(8000, trace.split("Intercepted demo/Workers step ", -1).length - 1);
	}

	private static String gunzip(File file) throws Exception {
		assertTrue(file.getName().endsWith(".txt.gz"));
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// The stream is flushed after each line but never finished: read up to the end of its data.
		try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
			for (int b = in.read(); b != -1; b = in.read()) {
				data.write(b);
			}
		} catch (EOFException endOfData) {
			// expected
		}
		return new String(data.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void tracingInLogsTheListedMethodsAndSkipsBadRows() throws Exception {
		File csv = tmp.newFile("methods.csv");
		// The first row has only two fields and is skipped with a warning, the blank row is
		// skipped silently, and only total is listed.
		Files.write(csv.toPath(), Arrays.asList("demo/Shop,discount", "", "demo/Shop,total,(II)I"));
		File log = new File(tmp.getRoot(), "calls.log");
		Child child = runShop("tracing-in:" + csv + ",tracing-log:" + log);
		assertTrue(child.output(), child.output().contains("[WARN] Skipping malformed line in " + csv + ": demo/Shop,discount"));
		List<String> calls = Files.readAllLines(log.toPath());
		// main calls total twice, so enter and exit each appear twice; discount is also called but
		// is not listed.
		assertEquals(Arrays.asList("enter demo/Shop.total(II)I", "exit demo/Shop.total(II)I",
				"enter demo/Shop.total(II)I", "exit demo/Shop.total(II)I"), calls);
	}

	@Test
	public void badOptionsAreReportedAndTheProgramRuns() throws Exception {
		// tracing has no value and tracing-in comes without tracing-log, so both are reported, yet
		// the program still prints 27.
		Child child = runShop("tracing,tracing-in:methods.csv");
		assertTrue(child.output(), child.output().contains("[WARN] Unrecognized agent specification: tracing"));
		assertTrue(child.output(), child.output().contains("[WARN] Incomplete SpecificMethodInterceptor specification"));
	}
}
