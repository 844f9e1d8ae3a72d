/*
 * Unchecked exception type with no message, cause or extra state.
 */
package com.melvero.permissionlocation

class PermissionLocationInitArrayOutOfBoundsException : RuntimeException() {

}
