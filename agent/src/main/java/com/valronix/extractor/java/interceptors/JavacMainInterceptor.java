/*
 * Hooks javac's Main.compile so that, after each compilation, the same command-line arguments are
 * handed to the extractor along with javac's exit code. interceptType selects the javac Main
 * class, and intercept chooses a handler by the compile method's descriptor: one form returns a
 * Result enum object, the other an int. Only calls that have already returned are hooked.
 */
package com.valronix.extractor.java.interceptors;

import com.valronix.extractor.java.InterceptionMethod;
import com.valronix.extractor.java.Utils;

import java.util.Arrays;
import java.util.Set;

public class JavacMainInterceptor extends Interceptor {

	private static final String BINARY_NAME = "com/valronix/extractor/java/interceptors/JavacMainInterceptor";

	public boolean interceptType(String binaryTypeName) {
		return binaryTypeName.equals("com/sun/tools/javac/main/Main");
	}

	public Interception intercept(String binaryTypeName, Set<String> classMembers, String methodName, String methodDescriptor, boolean before) {
		// Returning null for the before-call pass means nothing is inserted ahead of compile.
		if (before)
			return null;
		if (methodName.equals("compile")) {
			// STACK_TOP supplies the Result object compile just returned, and FIRST_ARG supplies
			// the argument array.
			if (methodDescriptor.equals("([Ljava/lang/String;Lcom/sun/tools/javac/util/Context;)Lcom/sun/tools/javac/main/Main$Result;"))
				return new Interception(BINARY_NAME, "void javacMainResult(Object,String[])", Interceptor.CallWith.STACK_TOP, Interceptor.CallWith.FIRST_ARG);
			else if (methodDescriptor.equals("([Ljava/lang/String;Lcom/sun/tools/javac/util/Context;)I"))
				return new Interception(BINARY_NAME, "int javacMainInt(int,String[])", Interceptor.CallWith.FIRST_ARG);
		}
		return null;
	}

	@InterceptionMethod
	public static void javacMainResult(Object javacResult, String[] args) {
		info(1, "Intercepted javac Main.compile(String[],Context): " + Arrays.toString(args));
		// The enum constant's name is mapped to a number because this handler receives the result
		// object rather than an exit code.
		// Derive the exit code javac would use from the name of its result, so that
		// 0 is used when the compilation is successful.
		int javacReturnCode = getJavacExitCode(javacResult.toString());
		int extractionExitCode = Utils.invokeOdasaJavac(javacReturnCode , args);
		// The build is aborted only when javac succeeded but extraction failed; if javac itself
		// failed, a nonzero extractor code is ignored.
		if (javacReturnCode == 0 && extractionExitCode != 0) 
			throw new Error("Fatal extractor error detected. Attempting to abort build commands.");
	}

	/**
	 * For example, "CMDERR" maps to 2, while any name not listed maps to 5.
	 */
	private static int getJavacExitCode(String javacReturnCodeName) {
		// Those codes are defined in Main.java
		int javacReturnCode;
		if ("OK".equals(javacReturnCodeName)) {
			javacReturnCode = 0;
		} else if ("ERROR".equals(javacReturnCodeName)) {
			javacReturnCode = 1;
		} else if ("CMDERR".equals(javacReturnCodeName)) {
			javacReturnCode = 2;
		} else if ("SYSERR".equals(javacReturnCodeName)) {
			javacReturnCode = 3;
		} else if ("ABNORMAL".equals(javacReturnCodeName)) {
			javacReturnCode = 4;
		} else {
			javacReturnCode = 5;
		}
		return javacReturnCode;
	}

	@InterceptionMethod
	public static int javacMainInt(int javacExitCode, String[] args) {
		info(1, "Intercepted javac Main.compile(String[],Context): " + Arrays.toString(args));
		// Unlike javacMainResult, there is no abort check; the extractor's code is returned
		// directly.
		return Utils.invokeOdasaJavac(javacExitCode , args);
	}

}
