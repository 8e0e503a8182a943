/*
 * Stand-in for the uni-app host's marker of the module methods a script may call (DCloud's uni-app runtime, not
 * served by any registry we reach); uiThread says whether the host calls the method on the UI thread.
 */
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    boolean uiThread() default true;
}
