/* Stand-in for the maker's scripting library (org.corebounce.script): describes an argument of a script method. */
package org.corebounce.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ScriptArgument {
	enum Value {
		FALSE, TRUE
	}

	String name();

	Value defaultValue();

	String description();
}
