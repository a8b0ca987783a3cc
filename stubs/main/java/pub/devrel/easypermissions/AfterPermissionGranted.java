/*
 * Stand-in for EasyPermissions' AfterPermissionGranted (pub.devrel.easypermissions), which no registry
 * serves for the support library: written from its caller (BleListActivity). Marks the method that
 * EasyPermissions runs for a request code once its permissions are held.
 */
package pub.devrel.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {
    int value();
}
