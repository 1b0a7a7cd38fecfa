package com.valronix.extractor.java.interceptors;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The javax.tools call hook, for a task that getTask did not record. */
public class JavacToolInterceptorTest {
	@Test
	public void anUnrecordedTaskKeepsTheCompilerResult() {
		// A task that getTask never saw gets the compiler's result back unchanged.
		assertEquals(Boolean.TRUE, JavacToolInterceptor.CompilationTask_call_after(Boolean.TRUE, new Object()));
	}
}
