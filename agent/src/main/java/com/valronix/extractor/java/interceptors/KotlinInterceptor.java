/*
 * Hooks the Kotlin compiler's command-line entry points so that each compilation also loads the
 * Kotlin extractor plugin. When a compiler type is loaded, interceptType records its class loader
 * in loaderMap; afterArgParse runs after parseCommandLineArguments and stores the raw argument
 * strings for the current thread. beforeKotlinExecute runs before doExecute or doExecutePhased. It
 * reads the compiler version through the recorded loader, picks an extractor jar from the tools
 * directory, writes an invocation TRAP file listing the stored arguments, and appends plugin
 * classpath and option entries to the parsed-arguments object by reflection. The TRAP file lists
 * arguments only if parsing on the same thread happened first; otherwise it records an empty
 * array.
 */
package com.valronix.extractor.java.interceptors;

import com.valronix.extractor.java.InterceptionMethod;
import com.valronix.extractor.java.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class KotlinInterceptor extends Interceptor {
    /**
     * Internal name of this class, passed in each Interception so that the hook methods are looked
     * up here.
     */
    private static final String BINARY_NAME = "com/valronix/extractor/java/interceptors/KotlinInterceptor";

    /**
     * Keyed by an intercepted type's internal name, this holds the class loader seen most recently
     * for that type. getKotlinVersion and hasType look it up under kotlincType, so they depend on
     * interceptType(String, ClassLoader) having already run for the compiler class.
     */
    static private Map<String, ClassLoader> loaderMap = new LinkedHashMap<String, ClassLoader>();


    static private String kotlincType = "org/jetbrains/kotlin/cli/jvm/K2JVMCompiler";
    static private String parseCommandLineArgumentsKtType = "org/jetbrains/kotlin/cli/common/arguments/ParseCommandLineArgumentsKt";

    @Override
    public boolean interceptType(String binaryTypeName) {
        // A matching type name is not enough on its own: kotlinEnabled(), inherited from
        // Interceptor, must also return true.
        return (binaryTypeName.equals(kotlincType) || binaryTypeName.equals(parseCommandLineArgumentsKtType)) && kotlinEnabled();
    }

    @Override
    public boolean interceptType(String binaryTypeName, ClassLoader loader) {
        if (interceptType(binaryTypeName)) {
            // A later load of the same type replaces the earlier loader, so version and variant
            // lookups use the latest one.
            loaderMap.put(binaryTypeName, loader);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Interception intercept(String binaryTypeName, Set<String> classMembers, String methodName, String methodDescriptor, boolean before) {
        // The parser is hooked only for its two descriptors, with and without a trailing boolean.
        // The after-hook receives the first argument, which is the List of raw argument strings.
        if (binaryTypeName.equals(parseCommandLineArgumentsKtType) &&
            methodName.equals("parseCommandLineArguments") &&
            (methodDescriptor.equals("(Ljava/util/List;Lorg/jetbrains/kotlin/cli/common/arguments/CommonToolArguments;)V") ||
             methodDescriptor.equals("(Ljava/util/List;Lorg/jetbrains/kotlin/cli/common/arguments/CommonToolArguments;Z)V"))) {
                // Nothing is needed before parsing; the list is read only once parsing has
                // completed.
                if (before) {
                    return null;
                } else {
                    return new Interception(BINARY_NAME, "void afterArgParse(Object)", CallWith.FIRST_ARG);
                }
            } else if (binaryTypeName.equals(kotlincType)) {
                // Set only for the doExecute descriptors or the single doExecutePhased descriptor;
                // any other overload on the compiler class gets no hook.
                boolean isExecuteMethod = false;
                if (methodName.equals("doExecute")) {
                    // Two descriptor variants, differing in the package of Disposable
                    if (methodDescriptor.equals("(Lorg/jetbrains/kotlin/cli/common/arguments/K2JVMCompilerArguments;Lorg/jetbrains/kotlin/config/CompilerConfiguration;Lorg/jetbrains/kotlin/com/intellij/openapi/Disposable;Lorg/jetbrains/kotlin/utils/KotlinPaths;)Lorg/jetbrains/kotlin/cli/common/ExitCode;") ||
                        methodDescriptor.equals("(Lorg/jetbrains/kotlin/cli/common/arguments/K2JVMCompilerArguments;Lorg/jetbrains/kotlin/config/CompilerConfiguration;Lcom/intellij/openapi/Disposable;Lorg/jetbrains/kotlin/utils/KotlinPaths;)Lorg/jetbrains/kotlin/cli/common/ExitCode;")) {
                        isExecuteMethod = true;
                    }
                } else if (methodName.equals("doExecutePhased")) {
                    if (methodDescriptor.equals("(Lorg/jetbrains/kotlin/cli/common/arguments/CommonCompilerArguments;Lorg/jetbrains/kotlin/config/Services;Lorg/jetbrains/kotlin/cli/common/messages/MessageCollector;)Lorg/jetbrains/kotlin/cli/common/ExitCode;")) {
                        isExecuteMethod = true;
                    }
                }
                if (isExecuteMethod) {
                    if (before) {
                        // The hook runs before the compiler body and gets the class, the method
                        // name and descriptor, and the first argument. That argument is the
                        // parsed-arguments object, which beforeKotlinExecute changes before the
                        // compiler reads it.
                        return new Interception(BINARY_NAME, "void beforeKotlinExecute(String, String, String, Object)", CallWith.CLASS, CallWith.METHOD_NAME_AND_DESC, CallWith.FIRST_ARG);
                    } else {
                        return null;
                    }
                } else {
                    // Some other method
                    return null;
                }
            } else {
                return null;
            }
    }

    /**
     * Per-thread hand-off from afterArgParse to beforeKotlinExecute. An empty array means no
     * parsed arguments are pending, and beforeKotlinExecute resets it to empty once it has used
     * them.
     */
    private static ThreadLocal<String[]> compilerArguments = new ThreadLocal<String[]>() {
            protected String[] initialValue() { return new String[0]; }
    };

    /**
     * Loads the compiler's version class through the given loader (running its static initializer)
     * and calls its static getVersion. Any reflective failure is logged and yields null, so the
     * caller can try the next source.
     */
    static private String getKotlinVersionFromCompiler(ClassLoader loader) {
        try {
            Class<?> c = Class.forName("org.jetbrains.kotlin.config.KotlinCompilerVersion", true, loader);
            Method getVersion = c.getMethod("getVersion");
            return (String)getVersion.invoke(null);
        } catch(ReflectiveOperationException e) {
            warn(1, "Failed to get Kotlin compiler version:\n" + e.toString());
            return null;
        }
    }

    /**
     * Reads the static CURRENT field of the runtime version class and calls toString on that
     * instance to get the dotted version.
     */
    static private String getKotlinVersionFromKotlin(ClassLoader loader) {
        try {
            Class<?> c = Class.forName("kotlin.KotlinVersion", true, loader);
            Field currentField = c.getField("CURRENT");
            Object current = currentField.get(null);
            Method toString = c.getMethod("toString");
            return (String) toString.invoke(current);
        } catch(ReflectiveOperationException e) {
            warn(1, "Failed to get Kotlin version:\n" + e.toString());
            return null;
        }
    }

    /**
     * Asks the compiler first, then the runtime library, both through the loader recorded for
     * binaryTypeName. It returns "unknown" when there is no loader or both lookups give null.
     */
    static private String getKotlinVersion(String binaryTypeName) {
        String str = null;
        ClassLoader loader = loaderMap.get(binaryTypeName);
        if (loader != null) {
            str = getKotlinVersionFromCompiler(loader);
            if (str == null) {
                warn(1, "Couldn't get Kotlin version from compiler (is this a snapshot build?). Trying Kotlin instead.");
                str = getKotlinVersionFromKotlin(loader);
            }
        } else {
            warn(1, "Failed to get current Kotlin version. getKotlinVersion has no class loader.");
        }
        if (str == null) {
            return "unknown";
        } else {
            return str;
        }
    }

    /**
     * Unknown makes getExtractorJarPath throw; the other two values choose the jar-name prefix.
     */
    public enum CompilerDependencyVariant {
        Unknown,
        Standalone,
        Embeddable,
    }

    static private CompilerDependencyVariant getCompilerDependencyVariant(String binaryTypeName) {
        // The standalone compiler dependency packages classes like MockProject (which we use below)
        // in a `com.intellij` package. The embeddable dependency uses `org.jetbrains.kotlin.com.intellij`
        // instead. By testing for the presence of these classes we can identify embeddable vs. standalone.
        if (hasType(binaryTypeName, "org.jetbrains.kotlin.com.intellij.mock.MockProject")) {
            return CompilerDependencyVariant.Embeddable;
        } else if (hasType(binaryTypeName, "com.intellij.mock.MockProject")) {
            return CompilerDependencyVariant.Standalone;
        } else {
            return CompilerDependencyVariant.Unknown;
        }
    }

    // We use these versions to decide which extractor jar to use.
    // The basic strategy is: use the latest extractor which is the same or lower version as the installed Kotlin.
    // If there are none lower, it's an error.
    // If the installed version is at or above the acceptable version limit, it's an error.
    private static String minimumAcceptableVersionStr = "1.8.0";          // support 1.8+
    /**
     * Both limits are parsed by Version and compared component by component. With these defaults,
     * 1.9.22 and 2.3.9 are accepted, 1.7.21 is rejected as too old, and 2.3.10 itself is rejected
     * as too new.
     */
    private static String defaultAcceptableVersionLimitStr = "2.3.10";    // support <2.3.10

    /**
     * Extends Error rather than Exception, so the catch (Exception) in beforeKotlinExecute does
     * not stop it; it leaves the hook and reaches the intercepted compiler call.
     */
    private static class KotlinVersionTooRecentError extends Error {
        public KotlinVersionTooRecentError(String msg) { super(msg); }
    }

    /**
     * Format template with three %s slots, filled in order with the timestamp, the installed
     * version and the version limit.
     */
    private static String kotlinTooNewJson =
        "{" +
          "\"timestamp\": \"%s\", " +
          "\"markdownMessage\": \"The Kotlin version installed (`%s`) is too recent for this version of CodeQL. Install a version lower than %s.\"," +
          "\"severity\": \"error\"," +
          "\"source\": {" +
            "\"extractorName\": \"java\"," +
            "\"id\": \"java/extractor-agent/kotlin-version-too-new\"," +
            "\"name\": \"Kotlin version too new\"" +
          "}," +
          "\"visibility\": {" +
            "\"cliSummaryTable\": true," +
            "\"statusPage\": true," +
            "\"telemetry\": true" +
          "}" +
        "}";

    /**
     * SimpleDateFormat is not thread-safe, and this instance is shared statically by every caller
     * of getExtractorJarPath, so it is used only while synchronized on it.
     */
    private static SimpleDateFormat iso8601Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /**
     * When set and non-empty, replaces defaultAcceptableVersionLimitStr. Its value must match
     * versionPattern, or getExtractorJarPath throws.
     */
    private static String acceptableVersionLimitVar = "CODEQL_EXTRACTOR_KOTLIN_OVERRIDE_MAXIMUM_VERSION_LIMIT";

    // Matches strings with the basic major.minor.patch form
    private static Pattern versionPattern = Pattern.compile("^[0-9]+\\.[0-9]+\\.[0-9]+$");

    /**
     * Rejects an Unknown variant and any version at or above the limit, then lists the tools jars
     * for the variant and returns the one with the highest version not above the running compiler.
     * For example, with jars for 1.8.0, 1.9.20 and 2.0.0 and a running 1.9.22, it returns the
     * 1.9.20 jar. It returns null when no jar fits.
     */
    static private String getExtractorJarPath(CompilerDependencyVariant compilerDependencyVariant, String versionString) {
        if (compilerDependencyVariant == CompilerDependencyVariant.Unknown) {
            throw new RuntimeException("Unknown compiler dependency variant");
        }

        // Check whether an override to the supported version limit is present
        String acceptableVersionLimitStr = System.getenv(acceptableVersionLimitVar);
        if (acceptableVersionLimitStr == null || acceptableVersionLimitStr.isEmpty()) {
            // Not present; use default
            acceptableVersionLimitStr = defaultAcceptableVersionLimitStr;
        } else {
            // An override is present. Validate and use it.
            if (!versionPattern.matcher(acceptableVersionLimitStr).matches()) {
                throw new RuntimeException("Bad value for " + acceptableVersionLimitVar + ": " + acceptableVersionLimitStr);
            }
        }

        Version acceptableVersionLimit = new Version(acceptableVersionLimitStr);
        Version executingVersion = new Version(versionString);
        // Missing components count as zero, so a running "2.3" equals a limit of "2.3.0" and is
        // rejected.
        if (executingVersion.compareTo(acceptableVersionLimit) >= 0) {
            // Installed Kotlin too recent; emit diagnostic and throw
            String diagnosticsDir = System.getenv("CODEQL_EXTRACTOR_JAVA_DIAGNOSTIC_DIR");
            // The diagnostic is written only when the diagnostic directory variable is set. Any
            // failure while writing is logged and swallowed, so the error below is still thrown.
            if (diagnosticsDir != null) {
                try {
                    File diagnosticFile = Utils.FileUtil.createUniqueFile(new File(diagnosticsDir), "kotlin-version-too-new.json");
                    String currentTime;
                    synchronized (iso8601Formatter) {
                        currentTime = iso8601Formatter.format(new Date());
                    }
                    Utils.FileUtil.write(diagnosticFile, String.format(kotlinTooNewJson, currentTime, versionString, acceptableVersionLimitStr));
                } catch (Throwable t) {
                    warn(1, "Failed to write Kotlin-version-too-new diagnostic file: " + t);
                }
            }
            throw new KotlinVersionTooRecentError("Kotlin version " + versionString + " is too recent. CodeQL currently supports versions below " + acceptableVersionLimitStr);
        }

        String jarPrefix;
        if (compilerDependencyVariant == CompilerDependencyVariant.Embeddable) {
            jarPrefix = "codeql-extractor-kotlin-embeddable-";
        } else {
            jarPrefix = "codeql-extractor-kotlin-standalone-";
        }

        // getEnv returns null for both an unset and an empty variable, so a single null check
        // covers both.
        String javaRoot = getEnv("Kotlin extractor", "CODEQL_EXTRACTOR_JAVA_ROOT");
        if (javaRoot == null) {
            throw new RuntimeException("CODEQL_EXTRACTOR_JAVA_ROOT not set");
        }
        String tools = javaRoot + "/tools/";

        File dir = new File(tools);
        // jarPrefix is assigned exactly once on each branch above, which makes it effectively
        // final and lets the anonymous filter capture it.
        File[] files = dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.startsWith(jarPrefix) && name.endsWith(".jar");
                }
            });

        List<Pair<File, Version>> pairs = new ArrayList<Pair<File, Version>>();
        for (File file : files) {
            String fileName = file.getName();

            // The version is the part between the prefix and `.jar`;
            // anything from the first `-` onwards is dropped.

            String v = fileName.substring(jarPrefix.length(), fileName.indexOf(".jar"));
            int dash = v.indexOf('-');
            if (dash != -1) {
                v = v.substring(0, dash);
            }

            Version version = new Version(v);
            pairs.add(new Pair<File, Version>(file, version));
        }

        // An empty tools match is reported at info level and returns null; beforeKotlinExecute
        // then warns and skips extraction.
        if (pairs.size() == 0) {
            info(2, "No Kotlin extractor plugin found for version " + versionString + ".");
            return null;
        }

        // Ascending version order, so the backward scan below finds the highest acceptable jar
        // first.
        Collections.sort(pairs, new Comparator<Pair<File, Version>>() {
                public int compare(Pair<File, Version> o1, Pair<File, Version> o2) {
                    return o1.getSecond().compareTo(o2.getSecond());
                }
            });

        for (int i = pairs.size() - 1; i >= 0; i--) {
            // A jar version equal to the running one is accepted, since the rule is same-or-lower.
            if (pairs.get(i).getSecond().compareTo(executingVersion) <= 0) {
                return pairs.get(i).getFirst().getAbsolutePath();
            }
        }

        info(2, "No Kotlin extractor plugin found for version " + versionString + ". There is no extractor plugin with lower version number.");
        return null;
    }

    // Returns true if a class called typeName can be found using the ClassLoader for binaryTypeName
    private static boolean hasType(String binaryTypeName, String typeName) {
        try {
            ClassLoader loader = loaderMap.get(binaryTypeName);
            if (loader != null) {
                // The second argument true runs the class's static initializer. Only
                // ClassNotFoundException is caught, and it maps to false.
                Class.forName(typeName, true, loader);
                return true;
            } else {
                warn(1, "Failed to get Kotlin plugin variant. No class loader for " + binaryTypeName);
            }
        } catch(ClassNotFoundException e) {
            info(2, "Kotlin variant doesn't have " + typeName);
        }
        return false;
    }

    /**
     * Creates a uniquely named kotlin.*.trap file under trapRoot/invocations. It writes comment
     * lines describing the interception, the environment and the arguments, followed by a
     * compilation tuple and one compilation_args tuple per argument. It returns the file's
     * absolute path, or null after logging any Exception.
     */
    private static String initializeExtractionContext(String version, String binaryTypeName, String methodName, String methodDesc, String jarPath, String[] arguments) {
        String trapRoot = getEnv("Java TRAP directory", "CODEQL_EXTRACTOR_JAVA_TRAP_DIR");
        if (trapRoot == null || trapRoot.isEmpty()) {
            // This relative fallback is resolved against the process working directory.
            trapRoot = "kotlin-extractor/trap";
        }

        String invocationTrapDir = trapRoot + "/invocations";
        try {
            File dir = new File(invocationTrapDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // createTempFile picks a name that does not already exist, so concurrent compilations
            // writing to the same directory get separate files.
            File invocationTrapFile = File.createTempFile("kotlin.", ".trap", dir);
            String invocationTrapFilePath = invocationTrapFile.getAbsolutePath();
            try (FileWriter fw = new FileWriter(invocationTrapFilePath); BufferedWriter bufWriter = new BufferedWriter(fw)) {
                {
                    bufWriter.write("// Intercepted:\n");
                    // Replacing each newline keeps multi-line values inside comment lines, so they
                    // cannot start a line that would be read as a tuple.
                    bufWriter.write("//     Class path: " + System.getProperty("java.class.path").replace("\n", "\n//        ") + "\n");
                    bufWriter.write("//     Class:      " + binaryTypeName.replace("\n", "\n//        ") + "\n");
                    bufWriter.write("//     Method:     " + methodName.replace("\n", "\n//        ") + "\n");
                    bufWriter.write("//     Desc:       " + methodDesc.replace("\n", "\n//        ") + "\n");
                    bufWriter.write("// Kotlin version: " + version + "\n");
                    bufWriter.write("// Using extractor: " + jarPath.replace("\n", "\n//     ") + "\n");
                    bufWriter.write("// Working directory: " + Paths.get("").toAbsolutePath().toString() + "\n");
                    // Boolean.valueOf is true only for "true" in any letter case; an unset
                    // variable gives false.
                    boolean logEnvironment = Boolean.valueOf(System.getenv("CODEQL_EXTRACTOR_JAVA_OPTION_LOG_FULL_ENVIRONMENT"));
                    if (logEnvironment) {
                        bufWriter.write("// Environment:\n");
                        for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
                            String k = entry.getKey().replace("\n", "\n//        ");
                            String v = entry.getValue().replace("\n", "\n//        ");
                            bufWriter.write("//     " + k + " = " + v + "\n");
                        }
                    }
                    bufWriter.write("// Arguments: " + argsForShell(arguments) + "\n");
                    for (String arg : arguments) {
                        // An argument starting with @ names an argument file. Its contents are
                        // copied in as comment lines, and files that cannot be read are skipped
                        // because readFile returns null.
                        if (arg.startsWith("@")) {
                            String content = readFile(arg.substring(1));
                            if (content != null) {
                                bufWriter.write("// Arguments in file: " + arg + ":\n");
                                bufWriter.write("//" + content.replace("\n", "\n//") + "\n");
                            }
                        }
                    }
                    bufWriter.write("#compilation = *\n");
                    bufWriter.write("compilations(#compilation, 2, " + trapString(System.getProperty("user.dir")) + ", " + trapString(invocationTrapFilePath) + ")\n");
                    // Argument indexes start at 0 and follow the order in which the parser
                    // received them.
                    for (int i = 0; i < arguments.length; i++) {
                        String arg = arguments[i];
                        bufWriter.write("compilation_args(#compilation, " + i + ", " + trapString(arg) + ")\n");
                    }
                }
            }
            return invocationTrapFilePath;
        } catch (Exception e) {
            warn(0, "Failed to initialize Kotlin extraction context: " + e);
            e.printStackTrace();
            return null;
        }
     }

    /**
     * Wraps the value in double quotes and doubles any inner quote, so a"b becomes "a""b".
     */
    static private String trapString(String s) {
        return '"' + s.replace("\"", "\"\"") + '"';
    }

    /**
     * Rebuilds the content line by line with \n endings, including a final \n. Any read failure is
     * logged and gives null.
     */
    static private String readFile(String s) {
        StringBuilder contentBuilder = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new FileReader(s)))
        {
            String sCurrentLine;
            while ((sCurrentLine = br.readLine()) != null)
            {
                contentBuilder.append(sCurrentLine).append("\n");
            }
        } catch (Exception e) {
            info(2, "Failed to read file: " + s);
            return null;
        }

        return contentBuilder.toString();
    }


    /**
     * Treats an empty value like an unset one; the what text is used only in the log message.
     */
    private static String getEnv(String what, String v) {
        String result = System.getenv(v);
        if (result == null) {
            info(2, "Cannot find " + what + ": " + v + " is not set.");
            return null;
        } else if (result.isEmpty()) {
            info(2, "Cannot find " + what + ": " + v + " is empty.");
            return null;
        }
        return result;
    }


    /**
     * Builds names from the current millisecond time and a counter. createNewFile returns false
     * when the name exists, so the loop advances from T.0.log to T.1.log and so on until it
     * creates a fresh file.
     */
    private static File getLogFile(String logDir) throws IOException {
        long time = System.currentTimeMillis();
        int i = 0;
        File logFile = null;
        do {
            String filename = "agent.kotlin-extractor." + Long.toString(time) + "." + Integer.toString(i++) + ".log";
            logFile = new File(logDir, filename);
        } while (!logFile.createNewFile());
        return logFile;
    }

    /**
     * Finds a String[] property on a compiler-arguments object, either as a plain field or as a
     * fieldName$delegate holder whose own field named value holds the array. It keeps the object
     * that owns the real field, so get and set act in the right place.
     */
    static class AField {
        private Field f;
        private Object o;

        AField(Class c, String fieldName, Object args) throws ReflectiveOperationException {
            String delegateName = fieldName + "$delegate";
            // Only fields declared directly on c are searched. Callers pass the superclass of the
            // arguments object's runtime class.
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(fieldName)) {
                    o = args;
                    f = field;
                    f.setAccessible(true);
                    return;
                } else if(field.getName().equals(delegateName)) {
                    field.setAccessible(true);
                    // Reads the delegate holder from args; that holder's value field carries the
                    // actual array.
                    Object freezableVarValue = field.get(args);
                    Field valueField = freezableVarValue.getClass().getDeclaredField("value");
                    o = freezableVarValue;
                    f = valueField;
                    f.setAccessible(true);
                    return;
                }
            }
            // Thrown when neither name is found; beforeKotlinExecute catches it as an Exception
            // and logs it.
            throw new RuntimeException("Cannot find '" + fieldName + "' field");
        }

        String[] get() throws ReflectiveOperationException {
            return (String[])f.get(o);
        }

        void set(String[] x) throws ReflectiveOperationException {
            f.set(o, x);
        }
    }

    /**
     * Returns true when any pluginOptions entry starts with the invocationTrapFile option that
     * beforeKotlinExecute itself adds. This stops a second interception of the same arguments
     * object from adding the plugin twice. A null array counts as absent.
     */
    private static boolean extractorAlreadyPresent(Object args) throws Exception {
        info(2, "Checking whether extractor is already present.");
        String fieldName = "pluginOptions";
        String prefix = "plugin:kotlin-extractor:invocationTrapFile=";

        // The fields are looked for on the direct superclass of the runtime class, not on the
        // class itself.
        Class c = args.getClass().getSuperclass();
        AField pluginOptions = new AField(c, fieldName, args);

        String[] arr = pluginOptions.get();
        info(2, "Found '" + fieldName + "': " + Arrays.toString(arr));
        if (arr == null) {
            info(2, "Null, so extractor not present.");
            return false;
        }

        for (String s : arr) {
            if (s.startsWith(prefix)) {
                info(2, "Found prefix '" + prefix + "'; extractor already present.");
                return true;
            }
        }

        info(2, "Did not find prefix '" + prefix + "'; extractor not present.");
        return false;
    }

    /**
     * Appends items after the existing entries and stores a new array, treating null as empty. For
     * example, ["a"] plus "b" and "c" gives ["a", "b", "c"].
     */
    private static void addItemsToParsedArguments(Object args, String fieldName, String... items) throws Exception {
        info(2, "Adding items to field '" + fieldName + "': " + Arrays.toString(items));
        Class c = args.getClass().getSuperclass();

        AField options = new AField(c, fieldName, args);
        String[] arr = options.get();
        info(2, "Found '" + fieldName + "': " + Arrays.toString(arr));
        if (arr == null) {
            arr = new String[0];
        }

        // copyOf pads the new slots with nulls, and the loop then fills them in order.
        String[] copy = Arrays.copyOf(arr, arr.length + items.length);
        for (int i = 0; i < items.length; i++) {
            copy[arr.length + i] = items[i];
        }
        options.set(copy);
    }

    /**
     * Runs before the compiler body: version floor, variant, jar choice, duplicate check,
     * classpath entry, TRAP file, then plugin options. Any Exception is logged and the compilation
     * goes on with whatever changes were already made. KotlinVersionTooRecentError is not caught
     * here.
     */
    @InterceptionMethod
    public static void beforeKotlinExecute(String binaryTypeName, String methodName, String methodDesc, Object args) {
        try {
            info(2, "Intercepted before kotlin execute");

            // Uses the compiler class's name as the loaderMap key, because that loader was
            // recorded when the compiler class was intercepted.
            String versionStr = getKotlinVersion(kotlincType);
            Version version = new Version(versionStr);
            Version minimumAcceptableVersion = new Version(minimumAcceptableVersionStr);
            if (version.compareTo(minimumAcceptableVersion) < 0) {
                warn(1, "Kotlin version " + versionStr + " is too old; earliest supported version is " + minimumAcceptableVersionStr + ". Kotlin code will not be extracted.");
                return;
            }
            info(2, "Kotlin version: " + versionStr);

            CompilerDependencyVariant compilerDependencyVariant = getCompilerDependencyVariant(kotlincType);

            info(2, "Selected compiler dependency variant: " + compilerDependencyVariant);

            String jarPath = getExtractorJarPath(compilerDependencyVariant, versionStr);
            if (jarPath == null) {
                warn(1, "Failed to find Kotlin extractor jar");
                return;
            }

            // Checked before any field is changed, so a repeat interception leaves the arguments
            // untouched.
            if (extractorAlreadyPresent(args)) {
                warn(1, "Wanted to add extractor, but extractor was already present");
                return;
            }

            // The jar goes onto the plugin classpath before the TRAP file exists, so a failure
            // below leaves it there with no extractor options.
            addItemsToParsedArguments(args, "pluginClasspaths", jarPath);

            String invocationTrapFilePath = initializeExtractionContext(versionStr, binaryTypeName, methodName, methodDesc, jarPath, compilerArguments.get());
            // Clears the pending arguments so they are not reused by a later compilation on this
            // thread and are not reported as unused by afterArgParse.
            compilerArguments.set(new String[0]);

            if (invocationTrapFilePath == null) {
                warn(1, "Failed to get invocation trap file path");
                return;
            }

            // The start time is in milliseconds since the epoch, taken after the TRAP file has
            // been written.
            addItemsToParsedArguments(args, "pluginOptions",
                "plugin:kotlin-extractor:invocationTrapFile=" + invocationTrapFilePath,
                "plugin:kotlin-extractor:checkTrapIdentical=true",
                "plugin:kotlin-extractor:compilationStartTime=" + System.currentTimeMillis());
        } catch (Exception e) {
            warn(0, "Failed to adjust Kotlin compiler parameters: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Matches arguments made only of letters, digits and - _ . / :, with + and = also allowed
     * after the first character. These are printed bare; anything else, including an empty string,
     * is quoted.
     */
    private static Pattern simpleArg = Pattern.compile("^[-a-zA-Z0-9_./:][-a-zA-Z0-9_.+/:=]*$");

    static private String argsForShell(String[] args) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (String a : args) {
            if (!first) result.append(' ');
            first = false;
            if (simpleArg.matcher(a).matches()) {
                result.append(a);
            } else {
                result.append('\'');
                // Each ' becomes '\'' (close the quote, add an escaped quote, reopen), so it's is
                // printed as 'it'\''s'.
                result.append(a.replace("'", "'\\''"));
                result.append('\'');
            }
        }
        return result.toString();
    }

    /**
     * Converts the parsed list to an array for the current thread. If an earlier array is still
     * pending because no execution used it, the old and new arguments are both written to a fresh
     * log file before the new ones replace the old.
     */
    @InterceptionMethod
    public static void afterArgParse(Object argsList) {
        info(2, "Intercepted after argument parsing");
        // An unchecked cast; toArray copies the strings, so later changes to the list do not
        // affect the stored array.
        String[] args = ((List<String>)argsList).toArray(new String[0]);
        String[] previousArgs = compilerArguments.get();
        if (previousArgs.length != 0) {
            info(2, "Ignoring previously logged compiler arguments: " + Arrays.toString(previousArgs));
            try {
                String logDir = getEnv("Kotlin log directory", "CODEQL_EXTRACTOR_JAVA_LOG_DIR");
                // Without a log directory the ignored arguments are only reported at info level;
                // they are still replaced below.
                if (logDir != null) {
                    File logFile = getLogFile(logDir);
                    info(2, "Writing ignored compiler arguments to " + logFile.getAbsolutePath());
                    try (BufferedWriter bufWriter = new BufferedWriter(new FileWriter(logFile))) {
                        bufWriter.write("Parsing compiler arguments:\n");
                        bufWriter.write(argsForShell(args) + "\n");
                        bufWriter.write("Previously parsed compiler arguments haven't been used in a compilation:\n");
                        bufWriter.write(argsForShell(previousArgs) + "\n");
                    }
                }
            } catch (Exception e) {
                warn(0, "Failed to write previously logged Kotlin compiler arguments to log file: " + e);
                e.printStackTrace();
            }
        }
        compilerArguments.set(args);
    }

    /**
     * Immutable two-value holder used to sort jar files by their parsed version.
     */
    private static class Pair<T1, T2> {
        private final T1 first;
        private final T2 second;

        public Pair(T1 first, T2 second) {
            this.first = first;
            this.second = second;
        }

        public T1 getFirst() { return first; }
        public T2 getSecond() { return second; }
    }

    /**
     * Numeric version compared component by component, after dropping everything from the first
     * dash, so "1.9.20-Beta" becomes [1, 9, 20]. A component that is not an integer makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static class Version implements Comparable<Version> {
        private final int[] components;

        public Version(String version) {
            String[] components = version.replaceFirst("-.*", "").split("\\.");
            this.components = new int[components.length];
            for (int i = 0; i < components.length; i++) {
                this.components[i] = Integer.parseInt(components[i]);
            }
        }

        /**
         * Compares at most maxComponents leading components, counting missing ones as zero. So 1.9
         * and 1.9.0 are the same, and with a limit of 2, 1.9.20 and 1.9.22 are also the same.
         */
        public boolean hasSameVersion(Version other, int maxComponents) {
            int length = Math.max(components.length, other.components.length);
            for (int i = 0; i < length && i < maxComponents; i++) {
                int thisComp = i < components.length ? components[i] : 0;
                int otherComp = i < other.components.length ? other.components[i] : 0;
                if (thisComp != otherComp) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns -1, 0 or 1 from the first differing component within the limit, with zero
         * padding, so 2.3 against 2.3.10 gives -1.
         */
        public int compareTo(Version other, int maxComponents) {
            int length = Math.max(components.length, other.components.length);
            for (int i = 0; i < length && i < maxComponents; i++) {
                int thisComp = i < components.length ? components[i] : 0;
                int otherComp = i < other.components.length ? other.components[i] : 0;
                if (thisComp < otherComp) {
                    return -1;
                }
                if (thisComp > otherComp) {
                    return 1;
                }
            }
            return 0;
        }

        public int compareTo(Version other) {
            // Integer.MAX_VALUE removes the limit, so every component of the longer version takes
            // part.
            return compareTo(other, Integer.MAX_VALUE);
        }
    }
}
