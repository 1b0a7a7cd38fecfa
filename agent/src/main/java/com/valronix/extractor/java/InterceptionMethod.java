package com.valronix.extractor.java;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a static handler method that the agent's injected wrappers call when an intercepted
 * method is entered or returns.
 */
@Target(ElementType.METHOD)
public @interface InterceptionMethod {
}
