package com.valronix.extractor.java.interceptors;

import com.valronix.extractor.java.InterceptionMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class KotlinInterceptor extends Interceptor {
	private static final String BINARY_NAME = "com/valronix/extractor/java/interceptors/KotlinInterceptor";

	@Override
	public boolean interceptType(String binaryTypeName) {
		return binaryTypeName.equals("org/jetbrains/kotlin/cli/jvm/K2JVMCompiler");
	}

	@Override
	public Interception intercept(String binaryTypeName, Set<String> classMembers, String methodName, String methodDescriptor, boolean before) {
		if (before) {
			// We're interested in the main(String[]) method (i.e. after the compiler has been called)
			return null;
		}
		else if (methodName.equals("main") && methodDescriptor.equals("([Ljava/lang/String;)V")) {
			// `CallWith.FIRST_ARG` passes the compiler's own `String[]` argument unchanged to
			// `kotlinMain`.
			return new Interception(BINARY_NAME, "void kotlinMain(String[])", CallWith.FIRST_ARG);
		}
		else {
			return null;
		}
	}

	@InterceptionMethod
	public static void kotlinMain(String[] args) {
		info(1, "Intercepted kotlin main(String[]): " + Arrays.toString(args));
		invokeKotlinExtractor(args);
	}

	private static void invokeKotlinExtractor(String[] args) {
		try {
			// A missing or empty root only logs and returns, so compilation continues without
			// extraction.
			String root = System.getenv("CODEQL_EXTRACTOR_KOTLIN_ROOT");
			if(root == null) {
				info(1, "Cannot find Kotlin extractor: CODEQL_EXTRACTOR_KOTLIN_ROOT is not set.");
				return;
			} else if (root.equals("")) {
				info(1, "Cannot find Kotlin extractor: CODEQL_EXTRACTOR_KOTLIN_ROOT is empty.");
				return;
			}
			String tools = root + File.separator + "tools";
			String executable = tools + File.separator + "extractor";
			if (!(new File(executable)).exists()) {
				info(1, "Cannot find Kotlin extractor: " + executable + " does not exist.");
				return;
			}
			info(2, "Invoking Kotlin extractor with args " + Arrays.toString(args) + ".");
			// The executable comes first, then the compiler arguments, giving for example
			// `/opt/k/tools/extractor -d out Foo.kt` for the root "/opt/k".
			List<String> cmdLine = new ArrayList<String>(Arrays.asList(new String[] {
				executable
			}));
			for(String arg : args) {
				cmdLine.add(arg);
			}
			info(3, "Process command line: " + cmdLine + ".");
			ProcessBuilder pb = new ProcessBuilder(cmdLine);
			pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
			pb.redirectError(ProcessBuilder.Redirect.INHERIT);
			final Process p = pb.start();
			// Blocks the intercepted thread until the extractor exits; a non-zero code is only
			// logged.
			final int exitCode = p.waitFor();
			if(exitCode != 0) {
				warn(0, "Non-zero exit code " + exitCode + " from Kotlin extractor.");
			}
		}
		catch(Exception e) {
			// Any failure, including a failed process start or an interrupted wait, is logged here
			// and not rethrown into the compiler.
			warn(0, "Failed to execute Kotlin extractor: " + e);
			e.printStackTrace();
		}
	}
}
