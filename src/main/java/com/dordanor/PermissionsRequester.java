package com.dordanor;

/**
 * Something that needs runtime permissions before it can work: BaseActivity asks the system for
 * requiredPermissions() and reports back through the two callbacks. Their argument is true when a
 * prompt was shown, false when everything was already granted.
 */
public interface PermissionsRequester {
    String[] requiredPermissions();

    void onGrantedPermissions(boolean requestedPermissions);

    void onDeniedPermissions(boolean requestedPermissions);
}
