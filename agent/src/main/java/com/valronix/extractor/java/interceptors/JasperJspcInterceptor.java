package com.valronix.extractor.java.interceptors;

import com.valronix.extractor.java.InterceptionMethod;

import java.util.Set;

/**
 * Forces JspC to produce the data that links generated servlets back to their JSP sources,
 * whatever its options say.
 */
public class JasperJspcInterceptor extends Interceptor {

	private static final String BINARY_NAME = "com/valronix/extractor/java/interceptors/JasperJspcInterceptor";
	private static final String JASPER_JSPC_BINARY_NAME = "org/apache/jasper/JspC";

	public boolean interceptType(String binaryTypeName) {
		return interceptJasperType(binaryTypeName);
	}

	private boolean interceptJasperType(String binaryTypeName) {
		return binaryTypeName.equals(JASPER_JSPC_BINARY_NAME);
	}

	public Interception intercept(String binaryTypeName, Set<String> classMembers, String methodName, String methodDescriptor, boolean before) {
		if (interceptJasperType(binaryTypeName)) {
			// Each after-call hook replaces the getter's result; the original value is received
			// and ignored.
			if (methodName.equals("getMappedFile") && methodDescriptor.equals("()Z") && !before)
				return new Interception(BINARY_NAME, "boolean getMappedFile(boolean)");
			if (methodName.equals("isSmapSuppressed") && methodDescriptor.equals("()Z") && !before)
				return new Interception(BINARY_NAME, "boolean isSmapSuppressed(boolean)");
			if (methodName.equals("isSmapDumped") && methodDescriptor.equals("()Z") && !before)
				return new Interception(BINARY_NAME, "boolean isSmapDumped(boolean)");
		}
		return null;
	}

	/**
	 * Replaces the call to getMappedFile with "true" so that JspC always creates
	 * mapped files in servlets.
	 */
	@InterceptionMethod
	public static boolean getMappedFile(boolean origValue) {
		// Both this and isSmapDumped must return true and isSmapSuppressed false for the .smap
		// files to be written.
		return true;
	}

	/**
	 * Replaces the call to isSmapSuppressed with "false" so that JspC always
	 * generates SMAP data.
	 */
	@InterceptionMethod
	public static boolean isSmapSuppressed(boolean origValue) {
		return false;
	}

	/**
	 * Replaces the call to isSmapDumped with "true" so that JspC always writes SMAP
	 * data into a .smap file.
	 */
	@InterceptionMethod
	public static boolean isSmapDumped(boolean origValue) {
		return true;
	}

}
