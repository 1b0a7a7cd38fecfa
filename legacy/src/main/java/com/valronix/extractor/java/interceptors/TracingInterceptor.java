/*
 * Logs every method entry of every type, writing one line per call to standard output or, when a
 * log directory was given, to a new temp file in it. A per-thread flag drops calls that happen
 * while a line is being written. This keeps the write itself from being traced recursively.
 */
package com.valronix.extractor.java.interceptors;

import com.valronix.extractor.java.InterceptionMethod;
import com.valronix.extractor.java.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

public class TracingInterceptor extends Interceptor {

	/**
	 * True while this thread is writing a trace line; nested intercepted calls made during the
	 * write are then ignored.
	 */
	private static ThreadLocal<Boolean> looping = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return false;
		}
	};

	/**
	 * Shared by all instances: each constructor call that gets a log file replaces it, so the most
	 * recent one receives all trace output.
	 */
	private static FileOutputStream out;
	
	static
	{
		out = new FileOutputStream(FileDescriptor.out);
	}

	public TracingInterceptor() {}

	public TracingInterceptor(File logDir) {
		if (logDir.isDirectory()) {
			try {
				// Creates a file such as "tracer.123.txt"; if that fails, output stays on the
				// previous stream.
				File logFile = File.createTempFile("tracer.", ".txt", logDir);
				out = new FileOutputStream(logFile);
			} catch (IOException e) {
				Utils.Exceptions.ignore(e, "Trace to stdout instead.");
			}
		}
	}

	@InterceptionMethod
	public static void intercept(String binaryTypeName, String methodName, String methodDesc, Object thisPointer, Object[] args) {
		if (!looping.get()) {
			looping.set(true);
			try {
				// Only identity hash codes of the receiver and argument array are printed, so no
				// `toString` of intercepted objects is called.
				out.write(
					("Intercepted " + binaryTypeName + " " + methodName + " (" + methodDesc + ") with thisPointer = " + System.identityHashCode(thisPointer) + " and args " + System.identityHashCode(args) + "\n").getBytes());
			} catch (IOException e) {
				// Ignore
			}
			looping.set(false);
		}
	}

	@Override
	public boolean interceptType(String binaryTypeName) {
		return true;
	}

	@Override
	public Interception intercept(String binaryTypeName, Set<String> classMembers, String methodName, String methodDescriptor, boolean before) {
		// Only method entry is traced; `CallWith.CLASS` through `ALL_ARGS_AS_ARRAY` supply the
		// five parameters of the static `intercept` in order.
		if (!before) return null;
		return new Interception(
			"com/valronix/extractor/java/interceptors/TracingInterceptor",
			"void intercept(String, String, String, Object, Object[])",
			CallWith.CLASS, CallWith.METHOD_NAME_AND_DESC, CallWith.THIS, CallWith.ALL_ARGS_AS_ARRAY);
	}
}
