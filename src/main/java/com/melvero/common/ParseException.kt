/*
 * Defines an unchecked exception type that carries no message and no cause.
 */
package com.melvero.common

class ParseException : RuntimeException()
