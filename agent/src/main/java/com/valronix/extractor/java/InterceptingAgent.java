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
 * A Java agent that rewrites the classes some configured interceptor is interested in.
 * The interceptors are chosen from the comma-separated agent arguments. For each method
 * an interceptor cares about, a call to a synthetic static wrapper method is inserted at
 * the start of the method and before each return; the wrapper calls the interceptor's
 * handler method.
 */
public class InterceptingAgent implements ClassFileTransformer {

	/**
	 * Writes to the raw stdout descriptor, so log output still reaches the process's real stdout
	 * even if System.out is reassigned.
	 */
	private static FileOutputStream out = new FileOutputStream(FileDescriptor.out);

	/**
	 * Classes that are transformed even when loaded by the bootstrap class loader.
	 */
	private static final Set<String> bootstrapLoadableClasses = Collections.unmodifiableSet(new LinkedHashSet<>(
			Arrays.asList("com/sun/tools/javac/main/Main", "com/sun/tools/javac/api/JavacTool", "com/sun/source/util/JavacTask", "com/sun/tools/javac/api/JavacTaskImpl",
			"java/lang/Shutdown",
			/* Takari lifecycle compiler */
			"io/takari/maven/plugins/compile/AbstractCompiler", "io/takari/maven/plugins/compile/jdt/CompilerJdt",
			/* Jasper JSP compiler and ECJ */
			"org/apache/jasper/compiler/Compiler", "org/apache/jasper/compiler/JDTCompiler", "org/apache/jasper/JspC", "org/eclipse/jdt/internal/compiler/batch/Main")));

	private final Set<Interceptor> interceptors = new LinkedHashSet<>();

	private static final int verbosity;

	static {
		int v = 1;
		try {
			// A missing variable makes parseInt throw NumberFormatException, which keeps the
			// default of 1.
			v = Integer.parseInt(System.getenv("VALRONIX_JAVA_INTERCEPT_VERBOSITY"));
		} catch (NumberFormatException  e) {
			Utils.Exceptions.ignore(e, "If verbosity cannot be parsed, use default value of 1.");
		}
		try {
			v = Integer.parseInt(System.getenv("CODEQL_JAVA_AGENT_VERBOSITY"));
		} catch (NumberFormatException  e) {
			Utils.Exceptions.ignore(e, "If verbosity cannot be parsed, use default value of 1.");
		}
		verbosity = v;
	}

	private static final File logFile;

	static {
		File tmp = null;
		String logDir = null;
		String val = System.getenv("CODEQL_JAVA_AGENT_LOG");
		if (val == null || val.isEmpty()) {
			val = System.getenv("CODEQL_JAVA_AGENT_LOG_DIR");
			if (val != null && !val.isEmpty()) {
				logDir = val;
			} else {
				val = System.getenv("CODEQL_EXTRACTOR_JAVA_LOG_DIR");
				if (val != null && !val.isEmpty()) {
					logDir = val;
				} else {
					// warn() runs while logFile is still unassigned, so these early warnings go to
					// stdout.
					warn(1, "Cannot find log directory CODEQL_EXTRACTOR_JAVA_LOG_DIR");
				}
			}
		} else if (!val.equals("stdout")) {
			warn(1, "Unrecognized CODEQL_JAVA_AGENT_LOG: " + val);
		}
		if (logDir != null) {
			File dir = new File(logDir);
			dir.mkdirs();
			try {
				// Each JVM gets its own uniquely named file, so concurrent compiler processes
				// never share a log.
				tmp = File.createTempFile("agent.", ".log", dir);
			} catch (IOException e) {
				warn(1, "Failed to create log file in " + logDir);
			}
		}
		logFile = tmp;
	}

	private static final DateFormat df = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss] ");

	public InterceptingAgent(String agentArgs, Interceptor... extraInterceptors) {
		if (agentArgs == null)
			agentArgs = "";
		// Duplicate arguments collapse here, and insertion order fixes the order in which
		// interceptors are applied.
		Set<String> args = new LinkedHashSet<>(Arrays.asList(agentArgs.split(",")));
		String csvFile = null, logFile = null;
		for (String arg : args) {
			if (arg.equals("ignore-project")) {
				continue;
			}
			if (arg.equals("java")) {
				if (!Boolean.parseBoolean(System.getenv("CODEQL_EXTRACTOR_JAVA_AGENT_DISABLE_JAVA"))) {
					interceptors.add(new JavacMainInterceptor());
					interceptors.add(new JavacToolInterceptor());
					interceptors.add(new ECJInterceptor());
					interceptors.add(new TakariLifecycleJdtInterceptor());
					if (Boolean.parseBoolean(System.getenv("CODEQL_EXTRACTOR_JAVA_JSP"))) {
						interceptors.add(new JasperJdtInterceptor());
						interceptors.add(new JasperJspcInterceptor());
					}
				}
				continue;
			}
			if (arg.equals("kotlin")) {
				if (!Boolean.parseBoolean(System.getenv("CODEQL_EXTRACTOR_JAVA_AGENT_DISABLE_KOTLIN"))) {
					interceptors.add(new KotlinInterceptor());
				}
				continue;
			}
			if (arg.equals("kotlin:experimental")) {
				if (Boolean.parseBoolean(System.getenv("CODEQL_EXTRACTOR_JAVA_AGENT_ENABLE_KOTLIN"))) {
					interceptors.add(new KotlinInterceptor());
				}
				continue;
			}
			// tracing-log and tracing-in only take effect as a pair; see the check after the loop.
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
			// Must be tested before the plain "trace:" prefix, which would otherwise also match
			// it. "trace:gzip" alone is that plain form, with a folder named gzip.
			if (arg.startsWith("trace:gzip:")) {
				String logDir = arg.substring("trace:gzip:".length());
				interceptors.add(new TracingInterceptor(new File(logDir), true));
				continue;
			}
			if (arg.startsWith("trace:")) {
				String logDir = arg.substring("trace:".length());
				interceptors.add(new TracingInterceptor(new File(logDir), false));
				continue;
			}
			warn(1, "Unrecognized agent specification: " + arg);
		}
		if (csvFile != null || logFile != null) {
			if (csvFile != null && logFile != null) {
				interceptors.add(new SpecificMethodInterceptor(csvFile, logFile));
			} else {
				warn(1, "Incomplete SpecificMethodInterceptor specification");
			}
		}

		for (Interceptor i : extraInterceptors) {
			interceptors.add(i);
		}
	}

	public static void premain(String agentArgs, Instrumentation inst) {
		inst.addTransformer(new InterceptingAgent(agentArgs));
	}

	public static synchronized void log(String s) {
		if (logFile != null) {
			// Appends one line per call, stamped with the time of the call; calls are synchronized,
			// as threads share the formatter.
			Utils.FileUtil.append(logFile, df.format(new Date()) + s + "\n");
		} else {
			// No log file available: print to stdout instead.
			try {
				out.write((s + "\n").getBytes());
			} catch (IOException e) {
			}
		}
	}

	public static void info(int level, String s) {
		if (level <= verbosity) {
			log("[INFO] " + s);
		}
	}

	public static void warn(int level, String s) {
		if (level <= verbosity) {
			log("[WARN] " + s);
		}
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		// A null loader means the bootstrap loader, which loads only an allow-listed set of
		// classes.
		if (loader == null && !bootstrapLoadableClasses.contains(className)) {
			// Only a few classes loaded by the bootstrap class loader are of interest
			return null;
		}
		// java/lang/Shutdown is the single exception to skipping JDK classes.
		if (className.startsWith("java/") && !className.equals("java/lang/Shutdown")
				|| className.startsWith("javax/")
				|| className.startsWith("sun/")) {
			info(3, "Skipping system class " + className);
			return null;
		}
		if (className.startsWith("com/valronix/extractor/java/interceptors/")) {
			// Never rewrite the interceptors themselves
			info(3, "Skipping intercept handler class " + className);
			return null;
		}
		if (className.startsWith("jdk/internal/reflect/")) {
			// Low-level generated reflection classes are not of interest
			info(3, "Skipping reflection class " + className);
			return null;
		}
		// Rewriting the ASM classes would re-enter this transformer while it is still using them.
		if (className.startsWith("com/valronix/org/objectweb/asm/")) {
			// Don't let the transformer rewrite the ASM classes it uses itself
			info(3, "Skipping ASM class " + className);
			return null;
		}

		// Check if any interceptor might be interested in a class of this name
		boolean intercept = false;
		for (Interceptor i : interceptors) {
			// No early exit on a match, so every interceptor still sees each class name.
			if (i.interceptType(className, loader)) {
				intercept = true;
			}
		}
		if (!intercept) {
			info(3, "Skipping class with no interested interceptor: " + className);
			return null;
		}
		info(2, "Transforming " + className);

		try {
			ClassReader reader = new ClassReader(classfileBuffer);
			// Interfaces are skipped because the injected wrappers are private static methods
			// added to the class being rewritten.
			if ((reader.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
				// Can't intercept calls inside interfaces.
				info(3, "Skipping interface " + className);
				return null;
			}

			Set<String> memberSignatures = collectMemberSignatures(classfileBuffer);

			// Check we haven't already instrumented this class
			for (String member : memberSignatures) {
				// The VALRONIX_INTERCEPT$ prefix marks methods added by an earlier run, so the check
				// stops a class from being instrumented twice, for example on a retransform.
				if (member.startsWith("VALRONIX_INTERCEPT$")) {
					info(3, "Skipping already processed class " + className);
					return null;
				}
			}

			// COMPUTE_MAXS recomputes only stack and local limits; stack map frames come from the
			// reader plus the explicit visitFrame calls in visitEnd.
			ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
			reader.accept(new RewriteMethods(writer, className, memberSignatures), 0);
			return writer.toByteArray();
		} catch (RuntimeException ex) {
			log("ERROR: Exception while processing " + className + ": " + ex);
			ex.printStackTrace(System.out);
			log("Current class loader: " + loader);
			// Logged, then rethrown; the instrumentation framework then treats the class as
			// untransformed.
			throw ex;
		}
	}

	/**
	 * Generate a collection of all method signatures in a class.
	 * If the class has already been processed, this lets us spot the
	 * synthetic methods.
	 */
	private Set<String> collectMemberSignatures(byte[] classBytecode) {
		ClassReader reader = new ClassReader(classBytecode);
		MemberCollector collector = new MemberCollector();
		// Code is skipped because only method names and descriptors are needed.
		reader.accept(collector, ClassReader.SKIP_CODE);
		return collector.results();
	}
	/**
	 * Generate a collection of all method signatures by visiting each
	 * method.
	 */
	private static class MemberCollector extends ClassVisitor {
		private final Set<String> memberSignatures = new LinkedHashSet<>();
		public MemberCollector() {
			super(Opcodes.ASM7);
		}
		public Set<String> results(){
			return memberSignatures;
		}
		@Override public MethodVisitor visitMethod(final int access,
				final String name,
				final String desc,
				final String signature,
				final String[] exceptions) {
			// Key is name followed by descriptor, for example "main([Ljava/lang/String;)V".
			memberSignatures.add(name + desc);
			return super.visitMethod(access, name, desc, signature, exceptions);
		}
	}


	/**
	 * Insert calls to static synthetic methods at the start of and before each return
	 * from methods that interceptors are interested in. Each synthetic method calls the
	 * interception's handler method and catches NoClassDefFoundError.
	 */
	private class RewriteMethods extends ClassVisitor {
		private final String binaryTypeName;
		// Set of method signatures in current class
		private final Set<String> classMembers;
		// Map from Interception to the index of its synthetic method
		private final Map<Interceptor.Interception,Integer> applicableInterceptions = new LinkedHashMap<>();
		private boolean computeFrames;

		public RewriteMethods(ClassVisitor cv, String binaryTypeName, Set<String> classMembers) {
			super(Opcodes.ASM7, cv);
			this.binaryTypeName = binaryTypeName;
			this.classMembers = classMembers;
		}

		@Override
		public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
			super.visit(version, access, name, signature, superName, interfaces);
			// Stack map frames are emitted for class file version 50 and later
			computeFrames = version >= Opcodes.V1_6;
			info(2, "Processing class " + name + " (bytecode version " + version + ")...");
				
		}

		private class InterceptMethod extends MethodVisitor implements Opcodes {
			private final String name;
			private final boolean isStatic;
			private final String desc;
			private final Type[] argTypes;

			protected InterceptMethod(MethodVisitor mv, int access, String name, String desc) {
				super(Opcodes.ASM7, mv);
				this.name = name;
				this.desc = desc;
				this.argTypes = Type.getArgumentTypes(desc);
				this.isStatic = ((access & ACC_STATIC) != 0);
			}

			@Override public void visitCode() {
				// Apply interceptors before the method starts
				applyInterceptors(true);
				super.visitCode();
			}

			/**
			 * Runs on every return opcode, so a method with three returns gets three exit calls;
			 * athrow exits are not covered.
			 */
			@Override public void visitInsn(int opcode) {
				// Apply interceptors before the method returns
				switch (opcode) {
					case IRETURN:
					case LRETURN:
					case FRETURN:
					case DRETURN:
					case ARETURN:
					case RETURN:
						applyInterceptors(false);
						break;
				}
				super.visitInsn(opcode);
			}

			private void applyInterceptors(boolean before) {
				info(4, "Considering method " + name + desc + " in " + binaryTypeName + ".");
				for (Interceptor i : interceptors) {
					try {
						applyInterceptor(i, before);
					} catch (Throwable t) {
						log("ERROR: Interceptor of type " + i.getClass() + " caused an exception: " + t);
						t.printStackTrace(System.out);
					}
				}
			}

			private final Type BYTE_TYPE      = Type.getObjectType("java/lang/Byte");
			private final Type BOOLEAN_TYPE   = Type.getObjectType("java/lang/Boolean");
			private final Type SHORT_TYPE     = Type.getObjectType("java/lang/Short");
			private final Type CHARACTER_TYPE = Type.getObjectType("java/lang/Character");
			private final Type INTEGER_TYPE   = Type.getObjectType("java/lang/Integer");
			private final Type FLOAT_TYPE     = Type.getObjectType("java/lang/Float");
			private final Type LONG_TYPE      = Type.getObjectType("java/lang/Long");
			private final Type DOUBLE_TYPE    = Type.getObjectType("java/lang/Double");
			private final Type OBJECT_TYPE    = Type.getObjectType("java/lang/Object");

			/* Load argument #logicalIndex onto the operand stack. */
			private void loadArg(int logicalIndex) {
				// Slot 0 holds `this` in instance methods. Long and double arguments take two
				// slots, so for (int, long, int) the slots are 1, 2 and 4.
				int argIndex = isStatic ? 0 : 1;
				for(int i = 0; i < logicalIndex; i += 1) {
					argIndex += argTypes[i].getSize();
				}
				visitVarInsn(argTypes[logicalIndex].getOpcode(ILOAD), argIndex);
			}

			/* Load an array of all the arguments. */
			private void loadArgArray() {
				visitLdcInsn(argTypes.length);
				visitTypeInsn(ANEWARRAY, "java/lang/Object");
				for (int i = 0; i < argTypes.length; i++) {
					visitInsn(DUP);
					visitLdcInsn(i);
					loadArg(i);
					maybeBox(argTypes[i]);
					// Emits AASTORE, storing the boxed value into the Object[] that DUP kept on
					// the stack.
					visitInsn(OBJECT_TYPE.getOpcode(IASTORE));
				}
			}

			/* Load each argument onto the operand stack in turn. */
			private void loadArgs() {
				for (int i = 0; i < argTypes.length; i++) {
					loadArg(i);
				}
			}

			/* If `t` is a primitive type `p`, box the topmost stack entry. */
			private void maybeBox(Type t) {
				if (t.getSort() == Type.OBJECT || t.getSort() == Type.ARRAY) {
					return;
				}
				Type boxedType = getBoxedType(t);
				visitMethodInsn(INVOKESTATIC, boxedType.getInternalName(),
					"valueOf", "(" + t.getDescriptor() + ")" + boxedType.getDescriptor(),
					false);
			}

			/* Return the boxed type for a primitive type, and `type`
			 * itself otherwise. */
			private Type getBoxedType(Type type) {
				switch (type.getSort()) {
					case Type.BOOLEAN: return BOOLEAN_TYPE;
					case Type.CHAR: return CHARACTER_TYPE;
					case Type.BYTE: return BYTE_TYPE;
					case Type.SHORT: return SHORT_TYPE;
					case Type.INT: return INTEGER_TYPE;
					case Type.FLOAT: return FLOAT_TYPE;
					case Type.LONG: return LONG_TYPE;
					case Type.DOUBLE: return DOUBLE_TYPE;
					default:
						return type;
				}
			}

			private void applyInterceptor(Interceptor i, boolean before) {
				if (!i.interceptType(binaryTypeName)) {
					return; // Not an eligible type
				}

				Interceptor.Interception interception = i.intercept(binaryTypeName, classMembers, name, desc, before);
				if (interception != null) {
					info(2, "Interceptor " + i + " wants to call " + interception + " for " + binaryTypeName + "."+ name + desc + ".");
					instrument(interception);
				} else {
					info(3, "Interceptor " + i + " is not interested in " + binaryTypeName + "." + name + desc + ".");
				}
			}

			/* Instrument the interception: push the arguments it asks for
			 * at the current location, and then call the synthetic method
			 * that it maps to.
			 */
			private void instrument(Interceptor.Interception interception) {
				// Lazy addition of synthetic
				Integer idx = applicableInterceptions.get(interception);
				// One synthetic method per distinct Interception. Indices grow from 0 in first-use
				// order, and reuse across methods depends on Interception's equals.
				if (idx == null) {
					idx = applicableInterceptions.size();
					applicableInterceptions.put(interception, idx);
				}
				for(Interceptor.CallWith cw : interception.callWith()) {
					switch(cw) {
						case ALL_ARGS:
							loadArgs();
							break;
						case ALL_ARGS_AS_ARRAY:
							loadArgArray();
							break;
						case FIRST_ARG:
							// Fails for a method with no parameters, since argTypes[0] does not
							// exist.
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
							// Duplicates the pending return value; only useful before a non-void
							// return.
							visitInsn(DUP);
							break;
						case THIS:
							if (isStatic || name.equals("<init>")) { // `this` is undefined in a constructor before `super` is called
								visitInsn(ACONST_NULL);
							} else {
								visitVarInsn(ALOAD, 0);
							}
							break;
						case CONSTANT_I_0:
							visitInsn(ICONST_0);
							break;
						case CONSTANT_I_1:
							visitInsn(ICONST_1);
							break;
					}
				}
				Method method = Method.getMethod(interception.methodDecl());
				// The pushed values must match methodDecl's parameter list exactly, because the
				// wrapper forwards its own parameters in order.
				visitMethodInsn(INVOKESTATIC, binaryTypeName, "VALRONIX_INTERCEPT$" + idx, method.getDescriptor(), false);

			}
		}

		@Override
		public MethodVisitor visitMethod(final int access,
				final String name,
				final String desc,
				final String signature,
				final String[] exceptions) {
			return new InterceptMethod(super.visitMethod(access, name, desc, signature, exceptions),
						access, name, desc);
		}

		@Override
		public void visitEnd() {
			info(3, "Creating wrapper method definitions");
			// Wrappers are emitted here, after all methods have been visited, so every index
			// handed out in instrument() gets a definition.
			for(Map.Entry<Interceptor.Interception,Integer> e : applicableInterceptions.entrySet()) {
				Interceptor.Interception interception = e.getKey();
				int interceptionID = e.getValue();
				info(3, "Creating wrapper method VALRONIX_INTERCEPT$" + interceptionID);
				Method method = Method.getMethod(interception.methodDecl());
				try {
					// Create the synthetic method
					MethodVisitor mv = super.visitMethod(Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE, "VALRONIX_INTERCEPT$" + interceptionID, method.getDescriptor(), null, null);
					mv.visitCode();

					// Forward arguments to the method
					Type[] argTypes = Type.getArgumentTypes(method.getDescriptor());
					// Static wrapper, so parameters start at slot 0.
					int argIndex = 0;
					for (int i = 0; i < argTypes.length; i++) {
						mv.visitVarInsn(argTypes[i].getOpcode(Opcodes.ILOAD), argIndex);
						argIndex += argTypes[i].getSize();
					}

					// Surround invocation with NoClassDefFoundError catching
					Label startTry = new Label();
					Label endTry = new Label();
					Label startCatch = new Label();
					Label afterCatch = new Label();
					mv.visitLabel(startTry);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, interception.binaryDeclTypeName(), method.getName(), method.getDescriptor(), false);
					// The normal path jumps over the handler, leaving the call's result on the
					// stack for the shared return.
					mv.visitJumpInsn(Opcodes.GOTO, afterCatch);
					mv.visitLabel(endTry);
					mv.visitLabel(startCatch);
					mv.visitTryCatchBlock(startTry, endTry, startCatch, "java/lang/NoClassDefFoundError");

					if (computeFrames) {
						// On entering the handler, the locals match the method start and the stack
						// holds only the caught error.
						mv.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] {"java/lang/NoClassDefFoundError"});
					}

					// This catch is hit if the handler's class can't be loaded, e.g. because the agent jar
					// is not on the boot classpath. Report the error and return a default value.
					mv.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/System", "err", "Ljava/io/PrintStream;");
					mv.visitLdcInsn("ERROR: Exception during invocation of Valronix Java compiler. Perhaps you need to put odasa-agent.jar on the boot classpath?");
					mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/String;)V", false);
					mv.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/System", "err", "Ljava/io/PrintStream;");
					// Prints the caught error, which stays under System.err on the stack; the
					// argument order suits the Throwable.printStackTrace(PrintStream) call.
					mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Throwable", "printStackTrace", "(Ljava/io/PrintStream;)V", false);
					Type returnType = method.getReturnType();
					Object frameElementSpec = null;
					// The handler pushes a zero or null of the return type so both paths reach the
					// return with the same stack shape; void pushes nothing.
					switch (returnType.getSort()) {
						case Type.BOOLEAN:
						case Type.CHAR:
						case Type.BYTE:
						case Type.SHORT:
						case Type.INT:
							mv.visitLdcInsn(0);
							frameElementSpec = Opcodes.INTEGER;
							break;
						case Type.FLOAT:
							mv.visitLdcInsn(0f);
							frameElementSpec = Opcodes.FLOAT;
							break;
						case Type.LONG:
							mv.visitLdcInsn(0L);
							frameElementSpec = Opcodes.LONG;
							break;
						case Type.DOUBLE:
							mv.visitLdcInsn(0d);
							frameElementSpec = Opcodes.DOUBLE;
							break;
						case Type.ARRAY:
							mv.visitInsn(Opcodes.ACONST_NULL);
							frameElementSpec = returnType.getDescriptor();
							break;
						case Type.OBJECT:
							mv.visitInsn(Opcodes.ACONST_NULL);
							frameElementSpec = returnType.getInternalName();
							break;
						default:
							break;
					}
					if (frameElementSpec != null && computeFrames) {
						// This frame records the stack holding the single default value, one item
						// deep.
						mv.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] {frameElementSpec});
					}

					// Return the result from the method
					mv.visitLabel(afterCatch);
					if (computeFrames) {
						// This is a frame at afterCatch with an empty stack. For non-void returns
						// both paths actually arrive with one value on the stack.
						mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
					}
					mv.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
					mv.visitMaxs(1,  1); // Recomputed with COMPUTE_MAXS, so numerical values unimportant
					mv.visitEnd();
				} catch(RuntimeException ex) {
					// On failure the call sites still reference the wrapper that was never
					// written, so they fail when invoked.
					log("ERROR: Failed to process " + interception + "; calls will be missed: " + ex);
					ex.printStackTrace();
				}
			}
			super.visitEnd();
		}
	}
}
