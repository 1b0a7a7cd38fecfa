/*
 * Reads a list of methods from a CSV file when constructed, and asks the agent to wrap each listed
 * method so that its entry and exit are appended as lines to a log file. The constructor fills a
 * map from type name to name-plus-descriptor keys. interceptType filters types by that map's keys.
 * intercept returns an Interception that points at logCall only for listed methods, passing 0 for
 * the call before the method runs and 1 for the call after. The log file is held in a static
 * field, so the most recently constructed instance decides where every logCall writes.
 */
package com.valronix.extractor.java.interceptors;

import com.valronix.extractor.java.InterceptionMethod;
import com.valronix.extractor.java.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Logs entry to and exit from the methods listed in a CSV file. Each line of the file is
 * <code><em>binaryTypeName</em>,<em>methodName</em>,<em>methodDescriptor</em></code>, for
 * instance <code>demo/Shop,total,(II)I</code>.
 */
public class SpecificMethodInterceptor extends Interceptor
{
    /**
     * Slash-separated name of this class, which each Interception uses to name the class that
     * holds logCall; it must change if the class is renamed or moved.
     */
    private static final String BINARY_NAME = "com/valronix/extractor/java/interceptors/SpecificMethodInterceptor";

    /**
     * Static and shared by all instances, like the output stream of TracingInterceptor.
     */
    private static File logFile;

    // Maps each listed type to the names and descriptors of its listed methods.
    private final Map<String, Set<String>> methods = new HashMap<String, Set<String>>();

    public SpecificMethodInterceptor(String csvFile, String logFile)
    {
        // Set before the CSV is read, so logCall has a file to write to even when the CSV cannot
        // be read.
        SpecificMethodInterceptor.logFile = new File(logFile);
        try {
            for (String line : Files.readAllLines(Paths.get(csvFile), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                // The limit -1 keeps trailing empty fields, so demo/Shop,total,(II)I, splits into
                // four fields and is rejected, instead of losing its empty last field and passing
                // as three.
                String[] fields = line.split(",", -1);
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = fields[i].trim();
                }
                // Exactly three non-empty fields are needed after trimming; for example
                // demo/Shop,discount has two, so it is warned about and skipped, and reading goes
                // on with the next line.
                if (fields.length != 3 || fields[0].isEmpty() || fields[1].isEmpty() || fields[2].isEmpty()) {
                    warn(1, "Skipping malformed line in " + csvFile + ": " + line);
                    continue;
                }
                Set<String> typeMethods = methods.get(fields[0]);
                if (typeMethods == null) {
                    typeMethods = new HashSet<String>();
                    methods.put(fields[0], typeMethods);
                }
                // Name and descriptor are joined with no separator, for example total(II)I, which
                // is the same key that intercept builds; a duplicate line adds nothing.
                typeMethods.add(fields[1] + fields[2]);
            }
        } catch (IOException e) {
            // Files.readAllLines fails before any line is processed, so an unreadable file leaves
            // the map empty and nothing is intercepted, but the object is still built.
            warn(1, "Cannot read " + csvFile + ": " + e);
        }
    }

    @InterceptionMethod
    public static void logCall(String binaryTypeName, String methodName, String methodDesc, int exit)
    {
        // exit is the constant chosen in intercept: 0 writes an enter line and any other value an
        // exit line, for example enter demo/Shop.total(II)I.
        Utils.FileUtil.append(logFile, (exit == 0 ? "enter " : "exit ") + binaryTypeName + "." + methodName + methodDesc + "\n");
    }

    @Override
    public boolean interceptType(String binaryTypeName)
    {
        return methods.containsKey(binaryTypeName);
    }

    @Override
    public Interception intercept(String binaryTypeName, Set<String> classMembers, String methodName, String methodDescriptor, boolean before)
    {
        Set<String> typeMethods = methods.get(binaryTypeName);
        // The null check covers a type that interceptType did not accept; methods are matched on
        // name plus descriptor, so overloads with the same name are told apart.
        if (typeMethods == null || !typeMethods.contains(methodName + methodDescriptor)) {
            return null;
        }
        // The signature string must match logCall's parameters: the class name, then the method
        // name and descriptor, then 0 for the call before the method or 1 for the call after.
        return new Interception(BINARY_NAME, "void logCall(String, String, String, int)",
                                CallWith.CLASS,
                                CallWith.METHOD_NAME_AND_DESC,
                                before ? CallWith.CONSTANT_I_0 : CallWith.CONSTANT_I_1);
    }
}
