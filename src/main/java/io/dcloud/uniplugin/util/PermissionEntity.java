/*
 * Immutable value holding a permission name and its description, both fixed at construction and
 * only read through the getters.
 */
package io.dcloud.uniplugin.util;

/**
 * 权限名称及其描述
 */
public class PermissionEntity {

    private final String permissionName;
    private final String describe;

    public PermissionEntity(String permissionName, String describe) {
        this.permissionName = permissionName;
        this.describe = describe;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public String getDescribe() {
        return describe;
    }
}
