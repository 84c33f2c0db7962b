// Stand-in for the GrowingIO analytics SDK's marker annotation on instrumented methods.
// Marks a method only; nothing reads it.
package com.growingio.android.sdk.instrumentation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Instrumented {
}
