// Stand-in for ProGuard's keep annotation (proguard.annotation.KeepClassMembers), which no
// reachable registry serves. It is only a hint to a shrinker and does nothing at run time.
package proguard.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface KeepClassMembers {
}
