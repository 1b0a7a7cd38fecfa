/*
 * Records the settings that Takari's JDT compiler receives through its setter calls and, once
 * compile() returns, rebuilds them as a javac-style argument list for the extractor. intercept
 * matches CompilerJdt and AbstractCompiler methods by name and descriptor and routes each one to a
 * static record method in this class, passing the compiler object along as a key. Those record
 * methods fill a TakariInterception held in an identity map under that object. skipCompile and
 * invokeJavaExtractor both remove the entry, so each record is consumed at most once, and a
 * compile with no record returns -1 in place of the compiler's exit code.
 */
package com.valronix.extractor.java.interceptors;

import com.valronix.extractor.java.InterceptionMethod;
import com.valronix.extractor.java.StringUtils;
import com.valronix.extractor.java.Utils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interceptor for the Takari Lifecycle extension's JDT compiler.
 */
public class TakariLifecycleJdtInterceptor extends Interceptor
{
    /**
     * Internal name of this class; each Interception names it so the hook methods below can be
     * found, so it must match the package and class name.
     */
    private static final String BINARY_NAME = "com/valronix/extractor/java/interceptors/TakariLifecycleJdtInterceptor";
    /**
     * Slash-separated internal names, compared as-is to the binaryTypeName passed to interceptType
     * and intercept.
     */
    private static final String TAKARI_AC_BINARY_NAME = "io/takari/maven/plugins/compile/AbstractCompiler";
    private static final String TAKARI_JDT_BINARY_NAME = "io/takari/maven/plugins/compile/jdt/CompilerJdt";

    /**
     * Per-compiler record; a field stays null until its setter is seen, and constructJavacArgs
     * leaves out every null option.
     */
    private static class TakariInterception
    {
        /**
         * Absolute paths of the source files; these go last on the argument list.
         */
        private List<String> sources;
        /**
         * Absolute paths in the order directDeps, then mainClasses (if any), then deps.
         */
        private List<String> classpath;
        private List<String> sourcepath;
        private String source;
        private String target;
        private String encoding;
        private String outputDir;
        private String genSourcesDir;
        /**
         * Holds only "only", "none" or null, as set by recordProc.
         */
        private String proc;
        /**
         * Processor class names joined with commas, ready for -processor.
         */
        private String annotationProcs;
        private List<String> processorpath;
    }

    /**
     * True only for the two Takari types, and only when javaEnabled() also holds.
     */
    @Override
    public boolean interceptType(String binaryTypeName)
    {
        return interceptTakariType(binaryTypeName) && javaEnabled();
    }

    private boolean interceptTakariType(String binaryTypeName)
    {
        return binaryTypeName.equals(TAKARI_JDT_BINARY_NAME) ||
          binaryTypeName.equals(TAKARI_AC_BINARY_NAME);
    }

    /**
     * Returns a hook for a matched method, or null to leave it alone; the before flag must match
     * too, so each hook is offered at exactly one point.
     */
    @Override
    public Interception intercept(String binaryTypeName, Set<String> classMembers, String methodName, String methodDescriptor, boolean before)
    {
        if (interceptTakariType(binaryTypeName)) {
            if (binaryTypeName.equals(TAKARI_JDT_BINARY_NAME)) {
                // compile is hooked after it returns, so invokeJavaExtractor receives compile()'s
                // int result and its return value takes the place of that result.
                if (methodName.equals("compile") && methodDescriptor.equals("()I") && !before) {
                    // int compile() { return invokeJavaExtractor(compile(), this);
                    return new Interception(BINARY_NAME, "int invokeJavaExtractor(int,Object)", CallWith.THIS);
                }
                if (methodName.equals("skipCompile") && methodDescriptor.equals("()V") && before) {
                    // void skipCompile() { skipCompile(this);
                    return new Interception(BINARY_NAME, "void skipCompile(Object)", CallWith.THIS);
                }
                if (methodName.equals("setSources")) {
                    String standardDescriptor = "(Ljava/util/List;)Z";
                    String customDescriptor = "(Lio/takari/maven/plugins/compile/AbstractCompileMojo$Sources;)Z";
                    // Both descriptor forms go to the same recorder, which iterates the first
                    // argument, so that argument must be Iterable.
                    if ((methodDescriptor.equals(standardDescriptor) || methodDescriptor.equals(customDescriptor)) && before) {
                        // void setSources(List<org.sonatype.plexus.build.incremental.Scanner.Resource>, CompilerJdt) { recordSources(Object,Object);
                        return new Interception(BINARY_NAME, "void recordSources(Object,Object)", CallWith.FIRST_ARG, CallWith.THIS);
                    }
                }
                if (methodName.equals("setClasspath")) {
                     String standardDescriptor = "(Ljava/util/List;Ljava/io/File;Ljava/util/Set;)Z";
                     String customDescriptor = "(Ljava/util/List;Ljava/io/File;Ljava/util/Set;Ljava/util/List;)Z";
                     // ALL_ARGS_AS_ARRAY passes every argument, but recordClasspath reads only
                     // indexes 0 to 2, so the fourth List of the longer form is ignored.
                     if ((methodDescriptor.equals(standardDescriptor) || methodDescriptor.equals(customDescriptor)) && before) {
                        // void setClasspath(Object[],CompilerJdt) { recordClasspath(Object[],Object);
                        return new Interception(BINARY_NAME, "void recordClasspath(Object[],Object)", CallWith.ALL_ARGS_AS_ARRAY, CallWith.THIS);
                    }
                }
                if (methodName.equals("setSourcepath") && methodDescriptor.equals("(Ljava/util/List;Ljava/util/Set;)Z") && before) {
                    // void setSourcepath(Object,CompilerJdt) { recordSourcepath(Object,Object);
                    return new Interception(BINARY_NAME, "void recordSourcepath(Object,Object)", CallWith.FIRST_ARG, CallWith.THIS);
                }
                if (methodName.equals("setProcessorpath") && methodDescriptor.equals("(Ljava/util/List;)Z") && before) {
                    // void setProcessorpath(Object,CompilerJdt) { recordProcessorpath(Object,Object);
                    return new Interception(BINARY_NAME, "void recordProcessorpath(Object,Object)", CallWith.FIRST_ARG, CallWith.THIS);
                }
            }
            // Here the key is the object the setter runs on; these values merge with the
            // CompilerJdt settings only when it is the same instance.
            if (binaryTypeName.equals(TAKARI_AC_BINARY_NAME)) {
                if (methodName.equals("setSource") && methodDescriptor.equals("(Ljava/lang/String;)V") && before) {
                    // void setSource(String,AbstractCompiler) { recordSource(String,Object);
                    return new Interception(BINARY_NAME, "void recordSource(String,Object)", CallWith.FIRST_ARG, CallWith.THIS);
                }
                if (methodName.equals("setTarget") && methodDescriptor.equals("(Ljava/lang/String;)V") && before) {
                    // void setTarget(String,AbstractCompiler) { recordTarget(String,Object);
                    return new Interception(BINARY_NAME, "void recordTarget(String,Object)", CallWith.FIRST_ARG, CallWith.THIS);
                }
                if (methodName.equals("setSourceEncoding") && methodDescriptor.equals("(Ljava/nio/charset/Charset;)V") && before) {
                    // void setSourceEncoding(Charset,AbstractCompiler) { recordSourceEncoding(Object,Object);
                    return new Interception(BINARY_NAME, "void recordSourceEncoding(Object,Object)", CallWith.FIRST_ARG, CallWith.THIS);
                }
                if (methodName.equals("setOutputDirectory") && methodDescriptor.equals("(Ljava/io/File;)V") && before) {
                    // void setOutputDirectory(File,AbstractCompiler) { recordOutputDirectory(Object,Object);
                    return new Interception(BINARY_NAME, "void recordOutputDirectory(Object,Object)", CallWith.FIRST_ARG, CallWith.THIS);
                }
                if (methodName.equals("setGeneratedSourcesDirectory") && methodDescriptor.equals("(Ljava/io/File;)V") && before) {
                    // void setGeneratedSourcesDirectory(File,AbstractCompiler) { recordGeneratedSourcesDirectory(Object,Object);
                    return new Interception(BINARY_NAME, "void recordGeneratedSourcesDirectory(Object,Object)", CallWith.FIRST_ARG, CallWith.THIS);
                }
                if (methodName.equals("setProc") && methodDescriptor.equals("(Lio/takari/maven/plugins/compile/AbstractCompileMojo$Proc;)V") && before) {
                    // void setProc(Object,AbstractCompiler) { recordProc(Object,Object);
                    return new Interception(BINARY_NAME, "void recordProc(Object,Object)", CallWith.FIRST_ARG, CallWith.THIS);
                }
                if (methodName.equals("setAnnotationProcessors") && methodDescriptor.equals("([Ljava/lang/String;)V") && before) {
                    // void setAnnotationProcessors(String[],AbstractCompiler) { recordAnnotationProcessors(String[],Object);
                    return new Interception(BINARY_NAME, "void recordAnnotationProcessors(String[],Object)", CallWith.FIRST_ARG, CallWith.THIS);
                }
            }
        }
        // Null means the method is not rewritten.
        return null;

    }

    /**
     * Keys are compared by identity, so the compiler's equals and hashCode play no part; the map
     * is synchronized because record and invoke calls may come from different threads. Entries
     * leave only through skipCompile or invokeJavaExtractor.
     */
    private static Map<Object, TakariInterception> takariMap =
        Collections.synchronizedMap(new IdentityHashMap<Object, TakariInterception>());

    /**
     * Each resource's File comes from a no-arg getResource found with getDeclaredMethod, so the
     * method must be declared on the resource's own class, not inherited. Any element whose lookup
     * or call fails is warned about and skipped, so the list can be shorter than the input.
     */
    @InterceptionMethod // org.sonatype.plexus.build.incremental.Scanner.Resource
    public static void recordSources(Object sources, Object takari)
    {
        TakariInterception ti = getOrCreateTakariInterception(takari);
        Iterable<?> sourcesResourceList = (Iterable<?>) sources; // List<Resource>
        // A fresh list replaces any earlier one, so the last setSources call wins.
        ti.sources = new ArrayList<String>();
        for (Object obj: sourcesResourceList) {
            Class<?> resourceClass = obj.getClass();
            try {
                Method getResourceMethod = resourceClass.getDeclaredMethod("getResource");
                File f = (File)getResourceMethod.invoke(obj);
                ti.sources.add(f.getAbsolutePath());
            } catch(NoSuchMethodException e) {
                Utils.warn("Method `getResource` not found: " + e);
            } catch(InvocationTargetException e) {
                Utils.warn("Method `getResource` completed abnormally: " + e);
            } catch(IllegalAccessException e) {
                Utils.warn("Method `getResource` is inaccessible: " + e);
            }
        }
        Utils.info("Recording Takari Lifecycle CompilerJdt sources: " +
          Arrays.toString(ti.sources.toArray(new String[0])), 1);
    }

    /**
     * Builds the classpath in three steps. Example: directDeps {a.jar}, mainClasses
     * target/classes, deps [b.jar] give [/abs/a.jar, /abs/target/classes, /abs/b.jar]. A file in
     * both directDeps and deps appears twice.
     */
    @InterceptionMethod
    public static void recordClasspath(Object[] args, Object takari)
    {
        Object deps = args[0]; // List<File>
        Object mainClasses = args[1]; // File
        Object directDeps = args[2]; // Set<File>
        TakariInterception ti = getOrCreateTakariInterception(takari);

        Set<?> directDepsSet = (Set<?>) directDeps;
        // Directory or file order follows the Set's own iteration order.
        ti.classpath = new ArrayList<String>(directDepsSet.size());
        for (Object f: directDepsSet) {
            ti.classpath.add(((File)f).getAbsolutePath());
        }
        Utils.info("Recording Takari Lifecycle CompilerJdt classpath directDeps: " +
            Arrays.toString(ti.classpath.toArray(new String[0])), 1);

        // mainClasses may be null, and then no entry is added between the two groups.
        if (mainClasses != null) {
            ti.classpath.add(((File)mainClasses).getAbsolutePath());
            Utils.info("Recording Takari Lifecycle CompilerJdt classpath mainClasses: " +
                ti.classpath.get(ti.classpath.size() - 1), 1);
        }

        // Marks where the deps begin, so the log below lists only those.
        int startIdx = ti.classpath.size();
        List<?> depsList = (List<?>) deps;
        for (Object f: depsList) {
            ti.classpath.add(((File)f).getAbsolutePath());
        }
        Utils.info("Recording Takari Lifecycle CompilerJdt classpath deps: " +
            Arrays.toString(ti.classpath.subList(startIdx, ti.classpath.size()).toArray(new String[0])), 1);
    }

    @InterceptionMethod // List<File>
    public static void recordSourcepath(Object path, Object takari)
    {
        // Replaces any earlier sourcepath with absolute paths in list order.
        TakariInterception ti = getOrCreateTakariInterception(takari);

        List<?> pathList = (List<?>) path;
        ti.sourcepath = new ArrayList<String>(pathList.size());
        for (Object f: pathList) {
            ti.sourcepath.add(((File)f).getAbsolutePath());
        }
        Utils.info("Recording Takari Lifecycle CompilerJdt sourcepath: " +
          Arrays.toString(ti.sourcepath.toArray(new String[0])), 1);
    }

    @InterceptionMethod // List<File>
    public static void recordProcessorpath(Object path, Object takari)
    {
        // A null list leaves processorpath null, so no -processorpath is emitted.
        if (path == null) {
            return;
        }
        TakariInterception ti = getOrCreateTakariInterception(takari);
        List<?> pathList = (List<?>) path;
        ti.processorpath = new ArrayList<String>(pathList.size());
        for (Object f: pathList) {
            ti.processorpath.add(((File)f).getAbsolutePath());
        }
        Utils.info("Recording Takari Lifecycle CompilerJdt processorpath: " +
          Arrays.toString(ti.processorpath.toArray(new String[0])), 1);
    }

    @InterceptionMethod
    public static void recordSource(String source, Object takari)
    {
        TakariInterception ti = getOrCreateTakariInterception(takari);
        ti.source = source;
        Utils.info("Recording Takari Lifecycle CompilerJdt source: " + ti.source, 1);
    }

    @InterceptionMethod
    public static void recordTarget(String target, Object takari)
    {
        TakariInterception ti = getOrCreateTakariInterception(takari);
        ti.target = target;
        Utils.info("Recording Takari Lifecycle CompilerJdt target: " + ti.target, 1);
    }

    @InterceptionMethod
    public static void recordOutputDirectory(Object path, Object takari)
    {
        TakariInterception ti = getOrCreateTakariInterception(takari);
        File file = (File) path;
        ti.outputDir = file.getAbsolutePath();
        Utils.info("Recording Takari Lifecycle CompilerJdt outputDir: " + ti.outputDir, 1);
    }

    @InterceptionMethod
    public static void recordGeneratedSourcesDirectory(Object path, Object takari)
    {
        TakariInterception ti = getOrCreateTakariInterception(takari);
        File file = (File) path;
        ti.genSourcesDir = file.getAbsolutePath();
        Utils.info("Recording Takari Lifecycle CompilerJdt genSourcesDir: " + ti.genSourcesDir, 1);
    }

    @InterceptionMethod
    public static void recordSourceEncoding(Object enc, Object takari)
    {
        // A null charset leaves encoding null, so no -encoding is emitted; name() gives the
        // canonical name, e.g. "UTF-8".
        if (enc == null) return;
        TakariInterception ti = getOrCreateTakariInterception(takari);
        Charset encoding = (Charset) enc;
        ti.encoding = encoding.name();
        Utils.info("Recording Takari Lifecycle CompilerJdt encoding: " + ti.encoding, 1);
    }

    @InterceptionMethod
    public static void recordAnnotationProcessors(String[] annProcs, Object takari)
    {
        // A null array leaves annotationProcs null, so no -processor is emitted.
        if (annProcs == null) return;
        TakariInterception ti = getOrCreateTakariInterception(takari);
        // Example: {"a.P", "b.Q"} becomes "a.P,b.Q".
        ti.annotationProcs = StringUtils.glue(",", annProcs);
        Utils.info("Recording Takari Lifecycle CompilerJdt annotation processors: " + ti.annotationProcs, 1);
    }

    /**
     * Reads only the enum constant's name. A name starting with "only" maps to "only", "none" maps
     * to "none", and any other name or a null leaves proc as it was. The log line may therefore
     * print null.
     */
    @InterceptionMethod
    public static void recordProc(Object proc, Object takari)
    {
        TakariInterception ti = getOrCreateTakariInterception(takari);
        Enum<?> procEnum = (Enum<?>) proc;
        // Takari pulls this enum out of the AbstractCompileMojo
        if (procEnum != null) {
            if (procEnum.name().startsWith("only")) {
                ti.proc = "only";
            // none
            } else if (procEnum.name().equals("none")) {
                ti.proc = "none";
            }
        }
        Utils.info("Recording Takari Lifecycle CompilerJdt proc: " + ti.proc, 1);
    }

    /**
     * Lazily creates the record on the first setter call seen for a compiler; later calls for the
     * same object update that record.
     */
    private static TakariInterception getOrCreateTakariInterception(Object takari)
    {
        TakariInterception ti = takariMap.get(takari);
        if (ti == null) {
            ti = new TakariInterception();
            takariMap.put(takari, ti);
        }
        return ti;
    }

    @InterceptionMethod
    public static void skipCompile(Object takari)
    {
        Utils.info("Removing Takari Lifecycle CompilerJdt record due to skipped compilation", 1);
        // Drops this compiler's settings so they cannot feed a later compile() on the same
        // instance.
        takariMap.remove(takari);
    }

    @InterceptionMethod
    public static int invokeJavaExtractor(int compilerExitCode, Object takari)
    {
        // remove, not get, so a second compile() on the same object finds nothing unless its
        // setters run again.
        TakariInterception ti = takariMap.remove(takari);
        if (ti != null) {
            return invokeExtractorWithArgs(compilerExitCode, ti);
        }
        Utils.warn("Failed to intercept Takari Lifecycle CompilerJdt arguments prior to extractor invocation.");
        return -1;
    }

    /**
     * With at least one source file, hands the args and the compiler exit code to
     * Utils.invokeOdasaJavac and returns its result. Otherwise it logs the args and passes the
     * exit code through unchanged.
     */
    private static int invokeExtractorWithArgs(int compilerExitCode, TakariInterception ti)
    {
        String[] javacArgs = constructJavacArgs(ti);
        Utils.info("Intercepted Takari Lifecycle JDT: " + StringUtils.glue(" ", javacArgs), 1);
        if (ti.sources != null && !ti.sources.isEmpty()) {
            return Utils.invokeOdasaJavac(compilerExitCode, javacArgs);
        }
        Utils.info("Skipping Takari Lifecycle JDT interception without source files: " +
          StringUtils.glue(" ", javacArgs), 1);
        return compilerExitCode;
    }

    /**
     * Options come first, in a fixed order, and source files last. Example: classpath [/x.jar],
     * source "8", outputDir /out, sources [/A.java] give -cp /x.jar -source 8 -d /out /A.java.
     */
    private static String[] constructJavacArgs(TakariInterception ti)
    {
        List<String> args = new ArrayList<String>();
        if (ti.classpath != null && ti.classpath.size() > 0) {
            args.add("-cp");
            // File.pathSeparator is ':' on Unix and ';' on Windows.
            args.add(StringUtils.glue(File.pathSeparator, ti.classpath));
        }
        if (ti.sourcepath != null && ti.sourcepath.size() > 0) {
            args.add("-sourcepath");
            args.add(StringUtils.glue(File.pathSeparator, ti.sourcepath));
        }
        if (ti.proc != null) {
            args.add("-proc:" + ti.proc);
        }
        // Unlike classpath and sourcepath, an empty recorded list is still emitted, as an empty
        // path argument.
        if (ti.processorpath != null) {
            args.add("-processorpath");
            args.add(StringUtils.glue(File.pathSeparator, ti.processorpath));
        }
        if (ti.annotationProcs != null) {
            args.add("-processor");
            args.add(ti.annotationProcs);
        }
        if (ti.source != null) {
            args.add("-source");
            args.add(ti.source);
        }
        if (ti.target != null) {
            args.add("-target");
            args.add(ti.target);
        }
        if (ti.encoding != null) {
            args.add("-encoding");
            args.add(ti.encoding);
        }
        if (ti.outputDir != null) {
            args.add("-d");
            args.add(ti.outputDir);
        }
        if (ti.genSourcesDir != null) {
            args.add("-s");
            args.add(ti.genSourcesDir);
        }
        if (ti.sources != null) {
            args.addAll(ti.sources);
        }
        return args.toArray(new String[0]);
    }
}
