/* Stand-in for the permission request library (not served by any registry here): its result callback. */
package com.apeng.permissions;

import java.util.List;

public interface OnPermission {

    void hasPermission(List<String> granted, boolean isAll);

    void noPermission(List<String> denied, boolean quick);
}
