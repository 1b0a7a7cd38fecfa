package com.valronix.extractor.java.interceptors;

import com.valronix.extractor.java.InterceptingAgent;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;

/**
 * Base class for interceptors; subclasses choose the types and methods to intercept and the static
 * target methods to call.
 */
public abstract class Interceptor {
	private static int verbosity;
	static {
		try {
			// getenv returns null when the variable is unset; parseInt then throws
			// NumberFormatException, leaving verbosity 0.
			verbosity = Integer.parseInt(System.getenv("VALRONIX_JAVA_INTERCEPT_VERBOSITY"));
		}
		catch (NumberFormatException e) {
			// With verbosity 0, messages logged at level 1 are suppressed.
			verbosity = 0;
		}
    }

	/**
	 * Property of an interception indicating what is passed to the target method.
	 */
	public static enum CallWith {
		STACK_TOP,
		THIS,
		METHOD_NAME_AND_DESC,
		FIRST_ARG,
		ALL_ARGS,
		ALL_ARGS_AS_ARRAY,
		CLASS,
		CONSTANT_I_0,
		CONSTANT_I_1
	}

	/**
	 * Specifies a method that is to be invoked when another method is intercepted.
	 */
	public static class Interception {
		/**
		 * The binary name of the type where the target method is defined or declared.
		 */
		private final String binaryDeclTypeName;

		/**
		 * The declaration of the target method, following the syntax:
		 * <code><em>rtType</em> <em>metName</em>(<em>arg1TClass</em>,<em>arg2TClass</em>,...)</code>
		 * For instance: <code>int invokeJavaExtractor(int,Object)</code>
		 */
		private final String methodDecl;

		/**
		 * What is passed to the target method.
		 */
		private final CallWith[] callWith;

		/**
		 * Creates a target method with the given declaring type and method declaration, and whose arguments are specified by the
		 * given values of {@link CallWith}.
		 *
		 * @param binaryDeclTypeName
		 *            the binary name of the type where the target method is defined or declared.
		 * @param methodDecl
		 *            the declaration of the target method.
		 * @param callWith
		 *            the values determining what is passed to the target method.
		 */
		public Interception(String binaryDeclTypeName, String methodDecl, CallWith... callWith) {
			this.binaryDeclTypeName = binaryDeclTypeName;
			this.methodDecl = methodDecl;
			this.callWith = callWith;
		}

		/** Returns the binary name of the declaring type of the target method. */
		public String binaryDeclTypeName() { return binaryDeclTypeName; }

		/** Returns the declaration of the target method. */
		public String methodDecl() { return methodDecl; }

		/** Returns the values that determine what is passed to the target method. */
		public CallWith[] callWith() { return callWith; }

		@Override
		public String toString() {
			return "target method in " + binaryDeclTypeName + ": " + methodDecl + " passing " + Arrays.toString(callWith);
		}
	}

	/**
	 * Log a warning with given verbosity level.
	 * @param level the verbosity level
	 * @param msg the diagnostic message
	 */
	protected static void warn( int level, String msg ) {
	  // Messages are logged only when their level does not exceed the configured verbosity.
	  if ( level <= verbosity ) {
			InterceptingAgent.log( "[WARN] " + msg );
		}
  }

	/**
	 * Log a diagnostic message with given verbosity level.
	 * @param level the verbosity level
	 * @param msg the diagnostic message
	 */
	protected static void info( int level, String msg ) {
	  if ( level <= verbosity ) {
			InterceptingAgent.log( msg );
		}
  }

	/**
	 * Indicates whether this interceptor is to be applied to the type whose binary type name is the given value.
	 *
	 * @param binaryTypeName
	 *            the binary name of a type
	 * @return true iff this interceptor is to try and select methods in the given type
	 */
  public abstract boolean interceptType(String binaryTypeName);

	/**
	 * Indicates whether this interceptor is to be applied to the type with the given binary name,
	 * defined by the given class loader ({@code null} for the bootstrap loader).
	 */
	public boolean interceptType(String binaryTypeName, ClassLoader loader) {
		return interceptType(binaryTypeName);
	}

	/** False when Java interception is disabled by its environment variable. */
	protected static boolean javaEnabled() {
		return !Boolean.parseBoolean(System.getenv("CODEQL_EXTRACTOR_JAVA_AGENT_DISABLE_JAVA"));
	}

	/** False when Kotlin interception is disabled by its environment variable. */
	protected static boolean kotlinEnabled() {
		return !Boolean.parseBoolean(System.getenv("CODEQL_EXTRACTOR_JAVA_AGENT_DISABLE_KOTLIN"));
	}

	/**
	 * Finds the field declared by the class or by the nearest of its superclasses that declares
	 * one of that name.
	 */
	protected static Field findDeclaredField(Class<?> clazz, String name) throws NoSuchFieldException {
		try {
			return clazz.getDeclaredField(name);
		} catch (NoSuchFieldException e) {
			if (clazz.getSuperclass() == null)
				throw e;
			return findDeclaredField(clazz.getSuperclass(), name);
		}
	}

  /**
	 * Specifies whether a method of a given class is to be intercepted, and which target method is to be invoked.
	 *
	 * @param binaryTypeName
	 *            the binary name of the type declaring the method
	 * @param classMembers
	 *            the members of that type
	 * @param methodName
	 *            the name of the method
	 * @param methodDescriptor
	 *            the descriptor of the method
	 * @param before
	 *            whether the interception takes place before or after the method body
	 * @return the interception to apply, or {@code null} if the method is not to be intercepted
	 */
	public abstract Interception intercept(String binaryTypeName, Set<String> classMembers, String methodName, String methodDescriptor, boolean before);

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
