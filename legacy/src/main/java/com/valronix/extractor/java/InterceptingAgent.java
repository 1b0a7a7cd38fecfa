/*
 * Rewrites the bytecode of compiler-related classes as they load so that chosen methods call
 * static handler methods on entry and before each normal return. premain registers one instance,
 * whose constructor turns comma-separated agent arguments into a set of Interceptor objects.
 * transform filters out core, bootstrap, handler and ASM classes, and any class no interceptor
 * claims. For the rest, a first ASM pass collects every method name plus descriptor;
 * RewriteMethods then wraps each method visitor to emit handler calls, and after the whole class
 * is visited it adds one private static wrapper per distinct interception, which calls the handler
 * and absorbs NoClassDefFoundError. Logging is static and shared: verbosity and an optional log
 * file are fixed from environment variables when the class initializes.
 */
package com.valronix.extractor.java;

import com.valronix.extractor.java.interceptors.ECJInterceptor;
import com.valronix.extractor.java.interceptors.Interceptor;
import com.valronix.extractor.java.interceptors.JasperJdtInterceptor;
import com.valronix.extractor.java.interceptors.JasperJspcInterceptor;
import com.valronix.extractor.java.interceptors.JavacMainInterceptor;
import com.valronix.extractor.java.interceptors.JavacToolInterceptor;
import com.valronix.extractor.java.interceptors.KotlinInterceptor;
import com.valronix.extractor.java.interceptors.SpecificMethodInterceptor;
import com.valronix.extractor.java.interceptors.TakariLifecycleJdtInterceptor;
import com.valronix.extractor.java.interceptors.TracingInterceptor;
import com.valronix.org.objectweb.asm.ClassReader;
import com.valronix.org.objectweb.asm.ClassVisitor;
import com.valronix.org.objectweb.asm.ClassWriter;
import com.valronix.org.objectweb.asm.Label;
import com.valronix.org.objectweb.asm.MethodVisitor;
import com.valronix.org.objectweb.asm.Opcodes;
import com.valronix.org.objectweb.asm.Type;
import com.valronix.org.objectweb.asm.commons.Method;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A Java agent that injects interceptors into
 * a variety of Java methods.
 */
public class InterceptingAgent implements ClassFileTransformer {

	/**
	 * Opened on the process's standard output descriptor and used by log when no log file is set,
	 * so messages bypass System.out.
	 */
	private static FileOutputStream out = new FileOutputStream(FileDescriptor.out);

	/**
	 * Bootstrap-loadable classes that we want to transform.
	 *
	 * Many classes which are bootstrap-loadable
	 * can never be extracted because they are
	 * too core to the Java language (and therefore
	 * will not be loaded by any compilation tools we
	 * want to intercept).
	 */
	private static final Set<String> bootstrapLoadableClasses = Collections.unmodifiableSet(
		new LinkedHashSet<String>(Arrays.asList(new String[] {
			"com/sun/tools/javac/main/Main",
			"com/sun/tools/javac/api/JavacTool",
			"com/sun/source/util/JavacTask",
			"com/sun/tools/javac/api/JavacTaskImpl",
			"java/lang/Shutdown",
			"io/takari/maven/plugins/compile/AbstractCompiler",
			"io/takari/maven/plugins/compile/jdt/CompilerJdt",
			"org/apache/jasper/compiler/Compiler",
			"org/apache/jasper/compiler/JDTCompiler",
			"org/apache/jasper/JspC",
			"org/eclipse/jdt/internal/compiler/batch/Main"}))
	);

	/**
	 * Entry point required by the java.lang.instrument API.
	 * Installs an agent configured by <code>agentArgs</code>
	 * as a class file transformer.
	 */
	public static void premain(String agentArgs, Instrumentation inst) {
		// One transformer instance serves every class loaded after this call; its interceptor set
		// is fixed here by agentArgs.
		inst.addTransformer(new InterceptingAgent(agentArgs));
	}

	public static synchronized void log(String msg) {
		// With a log file, each line is prefixed by the time of the call; on stdout it is written as
		// it is. Calls are synchronized, as threads share the formatter.
		if (logFile != null)
			Utils.FileUtil.append(logFile, df.format(new Date()) + msg + "\n");
		else {
			try {
				// getBytes uses the platform default charset; a failed write is dropped silently.
				out.write((msg + "\n").getBytes());
			} catch (IOException ex) {
				// Nothing possible to do.
			}
		}
	}

	/**
	 * Interceptors configured for this agent.
	 */
	private final Set<Interceptor> interceptors = new LinkedHashSet<>();

	/**
	 * Builds the interceptor set from comma-separated options, keeping first-seen order and
	 * dropping repeated identical options. For example "java,tracing-in:m.csv,tracing-log:m.log"
	 * adds the four compiler interceptors (six when the JSP environment flag is true) and one
	 * SpecificMethodInterceptor. extraInterceptors are appended last, and any already present by
	 * set equality are not added twice.
	 */
	public InterceptingAgent(String agentArgs, Interceptor... extraInterceptors) {
		// A null agentArgs becomes "", which splits to one empty option that falls through to the
		// unrecognized-option warning.
		if (agentArgs == null)
			agentArgs = "";
		Set<String> args = new LinkedHashSet<>(Arrays.asList(agentArgs.split(",")));
		String csvFile = null;
		String logFile = null;
		for (String arg : args) {
			if (arg.equals("ignore-project"))
				continue; // not handled here
			if (arg.equals("java")) {
				interceptors.add(new JavacMainInterceptor());
				interceptors.add(new JavacToolInterceptor());
				interceptors.add(new ECJInterceptor());
				interceptors.add(new TakariLifecycleJdtInterceptor());
				// Boolean.parseBoolean accepts only "true" in any case, so an unset or different
				// value leaves the Jasper interceptors out.
				if (Boolean.parseBoolean(System.getenv("CODEQL_EXTRACTOR_JAVA_JSP"))) {
					interceptors.add(new JasperJdtInterceptor());
					interceptors.add(new JasperJspcInterceptor());
				}
				continue;
			}
			if (arg.equals("kotlin")) {
				interceptors.add(new KotlinInterceptor());
				continue;
			}
			// The two path options are only recorded here and combined after the loop, because
			// both are needed and may come in either order; if one is given twice with different
			// paths, the later one wins.
			if (arg.startsWith("tracing-log:")) {
				logFile = arg.substring("tracing-log:".length());
				continue;
			}
			if (arg.startsWith("tracing-in:")) {
				csvFile = arg.substring("tracing-in:".length());
				continue;
			}
			if (arg.equals("trace")) {
				interceptors.add(new TracingInterceptor());
				continue;
			}
			if (arg.startsWith("trace:")) {
				String logDir = arg.substring("trace:".length());
				interceptors.add(new TracingInterceptor(new File(logDir)));
				continue;
			}
			// Reported at level 1, so unknown options are silent at the default verbosity of zero.
			warn(1, "Unrecognized agent specification: " + arg);
		}
		// A SpecificMethodInterceptor needs both paths; with only one, nothing is added and a
		// warning is logged.
		if (csvFile != null || logFile != null) {
			if (csvFile != null && logFile != null) {
				interceptors.add(new SpecificMethodInterceptor(csvFile, logFile));
			} else {
				warn(1, "Incomplete SpecificMethodInterceptor specification");
			}
		}
		for (Interceptor i : extraInterceptors)
			interceptors.add(i);
	}

	/**
	 * Log a message if <code>level</code> does not exceed the configured verbosity.
	 */
	protected static void info(int level, String msg) {
		// Level 1 shows from verbosity 1 upward and level 3 only at 3 or more; the default of 0
		// hides all info and warn output, while direct log calls, used for errors, always print.
		if (level <= verbosity)
			log(msg);
	}

	/**
	 * Log a warning if <code>level</code> does not exceed the configured verbosity.
	 */
	protected static void warn(int level, String msg) {
		if (level <= verbosity)
			log("[WARN] " + msg);
	}

	/**
	 * Returns null to leave a class unchanged, as the instrumentation API expects, or the
	 * rewritten bytes. Filters run in order: bootstrap classes outside the allow list, core and
	 * internal namespaces, the agent's handler and ASM packages, then classes no interceptor
	 * claims.
	 */
	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		// use / in class names, not .
		// loader == null means bootstrap loader.
		if (loader == null && !bootstrapLoadableClasses.contains(className)) {
			info(2, "Skipping bootstrap-loaded class " + className);
			return null;
		}
		// java/lang/Shutdown is both in the bootstrap allow list and exempt here, so it is the
		// only java/ class that can reach the interceptors.
		if ((className.startsWith("java/") && !className.equals("java/lang/Shutdown")) || className.startsWith("javax/") || className.startsWith("sun/")) {
			info(2, "Skipping system class " + className);
			return null;
		}
		// Handler classes are never rewritten, so the calls the instrumentation adds into them are
		// not themselves intercepted.
		if (className.startsWith("com/valronix/extractor/java/interceptors/")) {
			info(2, "Skipping intercept handler class " + className);
			return null;
		}
		if (className.startsWith("jdk/internal/reflect/")) {
			info(2, "Skipping reflection class " + className);
			return null;
		}
		if (className.startsWith("com/valronix/org/objectweb/asm/")) {
			info(2, "Skipping ASM class " + className);
			return null;
		}
		boolean intercept = false;
		// One interested interceptor is enough to rewrite the class; per-method decisions are made
		// later in applyInterceptor.
		for (Interceptor i : interceptors) {
			if (i.interceptType(className)) {
				intercept = true;
				break;
			}
		}
		if (!intercept) {
			info(2, "Skipping class with no interested interceptor: " + className);
			return null;
		}
		info(1, "Transforming " + className);
		try {
			ClassReader reader = new ClassReader(classfileBuffer);

			// Skip interfaces.
			if ((reader.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
				info(2, "Skipping interface " + className);
				return null;
			}

			// Passing the reader lets ASM copy the constant pool and unchanged methods straight
			// through; COMPUTE_MAXS recomputes stack and local sizes but not stack map frames, so
			// the wrappers emit their own frames.
			ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
			// The class is parsed twice: the first pass yields every method signature, so
			// interceptors see the whole member list before any method is rewritten.
			reader.accept(new RewriteMethods(writer, className, collectMemberSignatures(classfileBuffer)), 0);
			return writer.toByteArray();
		} catch (RuntimeException ex) {
			// Log the error with its stack trace and the current class loader.
			log("ERROR: Exception while processing " + className + ": " + ex);
			// Rethrown after logging; under the instrumentation API an exception escaping a
			// transformer leaves the class as if null had been returned.
			ex.printStackTrace(System.out);
			log("Current class loader: " + loader);
			// Then rethrow it.
			throw ex;
		}
	}

	/**
	 * Skips method bodies so only declarations are visited; the result holds name plus descriptor
	 * strings such as "main([Ljava/lang/String;)V", in declaration order.
	 */
	private Set<String> collectMemberSignatures(byte[] classBytecode) {
		ClassReader reader = new ClassReader(classBytecode);
		MemberCollector collector = new MemberCollector();
		reader.accept(collector, ClassReader.SKIP_CODE); // just metadata
		return collector.results();
	}

	private static class MemberCollector extends ClassVisitor {
		private final Set<String> memberSignatures = new LinkedHashSet<>();

		public MemberCollector() {
			super(Opcodes.ASM7);
		}

		public Set<String> results() {
			return memberSignatures;
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			// Constructors and static initializers are included too, as "<init>..." and
			// "<clinit>()V".
			memberSignatures.add(name + desc);
			return super.visitMethod(access, name, desc, signature, exceptions);
		}
	}

	/**
	 * Rewrites each method through InterceptMethod and, at the end of the class, appends the
	 * wrapper methods those rewrites call; applicableInterceptions links the two phases.
	 */
	private class RewriteMethods extends ClassVisitor {

		public RewriteMethods(ClassVisitor cv, String binaryTypeName, Set<String> classMembers) {
			super(Opcodes.ASM7, cv);
			this.binaryTypeName = binaryTypeName;
			this.classMembers = classMembers;
		}

		private final String binaryTypeName;
		private final Set<String> classMembers;

		/**
		 * Map from interceptions to the index of their generated wrapper method.
		 */
		private final Map<Interceptor.Interception, Integer> applicableInterceptions = new LinkedHashMap<>();

		/**
		 * Set in visit, which ASM calls before any method, and read by visitEnd to decide whether
		 * the wrappers carry explicit stack map frames.
		 */
		private boolean computeFrames;

		@Override
		public void visit(int version, int access, String name, String signature, String superName,
				String[] interfaces) {
			super.visit(version, access, name, signature, superName, interfaces);
			// stack frames first appear in version 50
			computeFrames = version >= Opcodes.V1_6;
			info(1, "Processing class " + name + " (bytecode version " + version + ")...");
		}

		/**
		 * Inserts interception calls at method entry through visitCode and before every return
		 * instruction, using the method's own descriptor to load its arguments.
		 */
		private class InterceptMethod extends MethodVisitor implements Opcodes {

			protected InterceptMethod(MethodVisitor mv, int access, String name, String desc) {
				super(Opcodes.ASM7, mv);
				this.name = name;
				this.desc = desc;
				this.argTypes = Type.getArgumentTypes(desc);
				this.isStatic = (access & Opcodes.ACC_STATIC) != 0;
			}

			private final String name, desc;
			private final Type[] argTypes;
			private final boolean isStatic;

			@Override
			public void visitCode() {
				applyInterceptors(true);
				super.visitCode();
			}

			@Override
			public void visitInsn(int opcode) {
				// Only normal returns are matched; a method left by athrow or a propagating
				// exception runs no after-interceptions.
				switch (opcode) {
					case IRETURN:
					case ARETURN:
					case LRETURN:
					case FRETURN:
					case DRETURN:
					case RETURN:
						// The calls are emitted before the return opcode is forwarded, so the
						// return value is still on the operand stack for STACK_TOP.
						applyInterceptors(false);
						break;
				}
				super.visitInsn(opcode);
			}

			private void applyInterceptors(boolean before) {
				info(3, "Considering method " + name + desc + " in " + binaryTypeName + ".");
				for (Interceptor i : interceptors) {
					// An exception from one interceptor is logged and the remaining interceptors
					// still run.
					try {
						applyInterceptor(i, before);
					} catch (Throwable t) {
						log("ERROR: Interceptor of type " + i.getClass() + " caused an exception: " +
								t);
						t.printStackTrace(System.out);
					}
				}
			}

			private void loadArg(int logicalIndex) {
				// Long and double take two slots. Example: in an instance method (int, long,
				// String), logical index 2 lands at slot 1 + 1 + 2 = 4, and getOpcode(ILOAD) picks
				// ALOAD for the String.
				int argIndex = isStatic ? 0 : 1; // in non-static methods, argument 0 is "this", so shift all args by 1
				for (int i = 0; i < logicalIndex; i++)
					argIndex += argTypes[i].getSize();
				visitVarInsn(argTypes[logicalIndex].getOpcode(ILOAD), argIndex);
			}

			private void loadArgArray() {
				// Builds an Object[] of argTypes.length; each step duplicates the array reference,
				// pushes the index and the boxed value, and stores with AASTORE, leaving only the
				// array on the stack.
				visitLdcInsn(argTypes.length);
				visitTypeInsn(ANEWARRAY, "java/lang/Object");
				for (int i = 0; i < argTypes.length; i++) {
					visitInsn(DUP);
					visitLdcInsn(i);
					loadArg(i);
					maybeBox(argTypes[i]);
					visitInsn(OBJECT_TYPE.getOpcode(IASTORE));
				}
			}

			private void loadArgs() {
				for (int i = 0; i < argTypes.length; i++)
					loadArg(i);
			}

			private void maybeBox(Type type) {
				// References and arrays are stored as they are; only primitives need boxing.
				if (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY)
					return;
				Type boxed = getBoxedType(type);
				// Calls the box type's static valueOf, e.g. Integer.valueOf(I)Ljava/lang/Integer;
				// for an int.
				visitMethodInsn(INVOKESTATIC, boxed.getInternalName(), "valueOf", "(" + type.getDescriptor() + ")" + boxed.getDescriptor(), false);
			}

			private Type getBoxedType(Type type) {
				switch (type.getSort()) {
					case Type.BOOLEAN:
						return BOOLEAN_TYPE;
					case Type.CHAR:
						return CHARACTER_TYPE;
					case Type.BYTE:
						return BYTE_TYPE;
					case Type.SHORT:
						return SHORT_TYPE;
					case Type.INT:
						return INTEGER_TYPE;
					case Type.FLOAT:
						return FLOAT_TYPE;
					case Type.LONG:
						return LONG_TYPE;
					case Type.DOUBLE:
						return DOUBLE_TYPE;
					case Type.OBJECT:
					default:
						return type;

				}
			}

			private void applyInterceptor(Interceptor i, boolean before) {
				// Checked again per interceptor, because transform only required that some
				// interceptor claim the class.
				if (!i.interceptType(binaryTypeName))
					return;
				// The interceptor gets the full member list, the method's name and descriptor, and
				// whether this is the entry or a return site; null means no call here.
				Interceptor.Interception interception = i.intercept(binaryTypeName, classMembers, name, desc, before);
				if (interception != null) {
					info(1, "Interceptor " + i + " wants to call " + interception + " for " +
							binaryTypeName + "." + name + desc + ".");
					instrument(interception);
				} else {
					info(2, "Interceptor " + i + " is not interested in " + binaryTypeName + "." + name + desc + ".");
				}
			}

			private void instrument(Interceptor.Interception interception) {
				// An interception already in the map reuses its index, so all its sites share one
				// wrapper; new ones get the next index, 0, 1, 2, in order of first use.
				Integer idx = applicableInterceptions.get(interception);
				if (idx == null) {
					idx = applicableInterceptions.size();
					applicableInterceptions.put(interception, idx);
				}
				// Values are pushed in callWith order, which has to match the parameter list of
				// methodDecl, since the wrapper passes its arguments to the handler unchanged.
				for (Interceptor.CallWith option : interception.callWith()) {
					switch (option) {
						case ALL_ARGS:
							loadArgs();
							break;
						case ALL_ARGS_AS_ARRAY:
							loadArgArray();
							break;
						case FIRST_ARG:
							loadArg(0);
							break;
						case CLASS:
							visitLdcInsn(binaryTypeName);
							break;
						case METHOD_NAME_AND_DESC:
							visitLdcInsn(name);
							visitLdcInsn(desc);
							break;
						case STACK_TOP:
							// At a return site this copies the value about to be returned, leaving
							// the original for the return instruction.
							visitInsn(DUP);
							break;
						case THIS:
							// In a constructor, slot 0 holds an uninitialized object until the
							// superclass constructor runs, and the verifier rejects passing it to
							// another method, so every constructor site uses null.
							if (isStatic || name.equals("<init>")) {
								// If we're being asked to pass `this` from a static method or constructor,
								// just pass `null` instead.
								visitInsn(ACONST_NULL);
							} else {
								visitVarInsn(ALOAD, 0);
							}
							break;
					}
				}
				Method method = Method.getMethod(interception.methodDecl());
				// Calls a wrapper in the class being rewritten rather than the handler itself;
				// visitEnd generates that wrapper after all methods are visited and the map is
				// complete.
				visitMethodInsn(INVOKESTATIC, binaryTypeName, "VALRONIX_INTERCEPT$" + idx, method.getDescriptor(), false);
			}
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			// Every method, constructors and static initializers included, gets an
			// InterceptMethod; abstract and native methods have no code, so visitCode never fires
			// for them.
			return new InterceptMethod(super.visitMethod(access, name, desc, signature, exceptions), access, name, desc);
		}

		/*
		 * For each applicable interception, generates a private static wrapper method
		 * that calls the interception's handler, reporting a NoClassDefFoundError on
		 * System.err and returning a default value instead of propagating it.
		 */
		@Override
		public void visitEnd() {
			info(2, "Creating wrapper method definitions");
			for (Map.Entry<Interceptor.Interception, Integer> e : applicableInterceptions.entrySet()) {
				Interceptor.Interception interception = e.getKey();
				int interceptionID = e.getValue();
				info(2, "Creating wrapper method VALRONIX_INTERCEPT$" + interceptionID);
				Method method = Method.getMethod(interception.methodDecl());
				try {
					// Static, so the wrapper's parameters are exactly the handler's, starting at
					// slot 0; private, so only this class can call it.
					MethodVisitor mv = super.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC, "VALRONIX_INTERCEPT$" + interceptionID, method.getDescriptor(), null, null);
					mv.visitCode();

					// Load the arguments
					Type[] argTypes = Type.getArgumentTypes(method.getDescriptor());
					// Slots advance by type size, so for a (JI) descriptor the long loads from
					// slot 0 and the int from slot 2.
					int argIndex = 0;
					for (int i = 0; i < argTypes.length; i++) {
						mv.visitVarInsn(argTypes[i].getOpcode(Opcodes.ILOAD), argIndex);
						argIndex += argTypes[i].getSize();
					}

					// Invoke the handler
					Label startTry = new Label(), endTry = new Label();
					Label startCatch = new Label(), afterCatch = new Label();
					mv.visitLabel(startTry);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC,
							interception.binaryDeclTypeName(),
							method.getName(), method.getDescriptor(),
							false);
					// On success the handler's result, if any, is already on the stack and goes
					// straight to the return.
					mv.visitJumpInsn(Opcodes.GOTO, afterCatch);
					mv.visitLabel(endTry);

					// Handle exceptions
					mv.visitLabel(startCatch);

					// Only NoClassDefFoundError is caught, as raised when the handler class cannot
					// be resolved; any other throwable from the handler propagates into the
					// intercepted method.
					mv.visitTryCatchBlock(startTry, endTry, startCatch, "java/lang/NoClassDefFoundError");
					if (computeFrames) {
						// The handler frame keeps the original locals and has the caught error as
						// its only stack item, matching the JVM state on entry to a handler.
						mv.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] { "java/lang/NoClassDefFoundError" });
					}
					// The caught error stays beneath the println call and becomes the receiver of
					// printStackTrace(PrintStream), which leaves the stack empty before the
					// default value is pushed.
					mv.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/System", "err", "Ljava/io/PrintStream;");
					mv.visitLdcInsn("ERROR: Exception during invocation of Valronix Java compiler. Perhaps you need to put odasa-agent.jar on the boot classpath?");
					mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/String;)V", false);
					mv.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/System", "err", "Ljava/io/PrintStream;");
					mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Throwable", "printStackTrace", "(Ljava/io/PrintStream;)V", false);
					Type currentReturnType = method.getReturnType();
					Object frameElementSpec = null;
					// The default is null for references and arrays, and zero of the matching kind
					// otherwise; boolean, char, byte and short all use int zero because the JVM
					// holds them as int. Void pushes nothing.
					switch (currentReturnType.getSort()) {
						case Type.ARRAY:
							mv.visitInsn(Opcodes.ACONST_NULL);
							frameElementSpec = currentReturnType.getDescriptor();
							break;
						case Type.OBJECT:
							mv.visitInsn(Opcodes.ACONST_NULL);
							frameElementSpec = currentReturnType.getInternalName();
							break;
						case Type.BOOLEAN:
						case Type.CHAR:
						case Type.BYTE:
						case Type.SHORT:
						case Type.INT:
							mv.visitLdcInsn(0);
							frameElementSpec = Opcodes.INTEGER;
							break;
						case Type.FLOAT:
							mv.visitLdcInsn(0.0f);
							frameElementSpec = Opcodes.FLOAT;
							break;
						case Type.LONG:
							mv.visitLdcInsn(0L);
							frameElementSpec = Opcodes.LONG;
							break;
						case Type.DOUBLE:
							mv.visitLdcInsn(0.0);
							frameElementSpec = Opcodes.DOUBLE;
							break;
						case Type.VOID:
							break;
					}
					// The default return value is the only stack item, so specify that
					if (frameElementSpec != null && computeFrames) {
						mv.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] { frameElementSpec });
					}

					mv.visitLabel(afterCatch);
					if (computeFrames) {
						// Same locals as the initial frame, empty stack
						mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
					}
					// getOpcode maps IRETURN to the matching return for the result type, e.g.
					// LRETURN for long, ARETURN for references and RETURN for void.
					mv.visitInsn(currentReturnType.getOpcode(Opcodes.IRETURN));
					// These values are recomputed by the writer, which was built with
					// COMPUTE_MAXS.
					mv.visitMaxs(1, 1);
					mv.visitEnd();
				} catch (RuntimeException ex) {
					// The exception is logged and the loop goes on to the next interception.
					log("ERROR: Failed to process " + interception + "; calls will be missed: " + ex);
					ex.printStackTrace();
				}
			}

			// Forwarded last so the wrapper methods are written before the class is closed.
			super.visitEnd();
		}

	}

	/**
	 * Fixed once in the static block: 0 when the environment variable is unset or not an integer,
	 * since parseInt rejects null with NumberFormatException.
	 */
	private static final int verbosity;
	/**
	 * null makes log write to standard output instead of a file.
	 */
	private static final File logFile;

	static {
		// Ignore exception and make sure that `verbosity` is initialised.
		int parsedVerbosity = 0;
		try {
			parsedVerbosity = Integer.parseInt(System.getenv("VALRONIX_JAVA_INTERCEPT_VERBOSITY"));
		} catch (NumberFormatException e) {
			Utils.Exceptions.ignore(e, "If verbosity cannot be parsed, use default value of zero.");
		} 
		verbosity = parsedVerbosity;
		File logFileTmp = null;
		String interceptLog = System.getenv("VALRONIX_JAVA_INTERCEPT_LOG_FILE");
		// A value of "true" in any case picks agent.log in a log directory from the environment,
		// falling back to a log subdirectory of an existing snapshot directory; any other value is
		// taken as a file path.
		if (interceptLog != null) {
			if (Boolean.parseBoolean(interceptLog)) {
				File logDir = null;
				String logDirPath = System.getenv("CODEQL_EXTRACTOR_JAVA_LOG_DIR");
				if (logDirPath != null) {
					logDir = new File(logDirPath);
				} else {
					String odasaSnapshot = System.getenv("ODASA_SNAPSHOT");
					if (odasaSnapshot != null) {
						File odasaSnapshotDir = new File(odasaSnapshot);
						if (odasaSnapshotDir.isDirectory()) {
							logDir = new File(odasaSnapshotDir, "log");
						}
					}
				}
				if (logDir != null) {
					logDir.mkdirs(); // attempt to create directory, if it does not already exist
					logFileTmp = new File(logDir, "agent.log");
				}
			} else {
				// Log into a file, possibly some made-up temporary file
				File interceptLogFile = new File(interceptLog);
				File interceptLogDir = interceptLogFile.getParentFile();
				// A path is used only if its parent directory exists, so a bare name such as
				// "agent.log", which has no parent, leaves logging on stdout.
				if (interceptLogDir != null && interceptLogDir.isDirectory()) {
					// An existing file is not appended to; a new file is created in the same
					// directory, named with the old name followed by a generated number.
					if (interceptLogFile.isFile()) {
						try {
							logFileTmp = File.createTempFile(interceptLogFile.getName(), "", interceptLogDir);
						} catch (IOException e) {
							Utils.Exceptions.ignore(e, "Log to stdout instead.");
						}
					} else {
						logFileTmp = interceptLogFile;
					}
				}
			}
		}
		logFile = logFileTmp;
	}

	/**
	 * Supplies the bracketed timestamp prepended to each file log line; it is initialized after
	 * the static block, which does not log.
	 */
	private static final DateFormat df = new SimpleDateFormat("[yyyy-MM-dd hh:mm:ss] ");

	/**
	 * Box types returned by getBoxedType, whose internal names and descriptors form the valueOf
	 * calls in maybeBox; OBJECT_TYPE only selects AASTORE through getOpcode(IASTORE).
	 */
	private static final Type
		BYTE_TYPE = Type.getObjectType("java/lang/Byte"),
		BOOLEAN_TYPE = Type.getObjectType("java/lang/Boolean"),
		SHORT_TYPE = Type.getObjectType("java/lang/Short"),
		CHARACTER_TYPE = Type.getObjectType("java/lang/Character"),
		INTEGER_TYPE = Type.getObjectType("java/lang/Integer"),
		FLOAT_TYPE = Type.getObjectType("java/lang/Float"),
		LONG_TYPE = Type.getObjectType("java/lang/Long"),
		DOUBLE_TYPE = Type.getObjectType("java/lang/Double"),
		// for arrays of references
		OBJECT_TYPE = Type.getObjectType("java/lang/Object");

}
