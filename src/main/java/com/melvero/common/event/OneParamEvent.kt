/*
 * Base for event tasks that carry one value of type T.
 */
package com.melvero.common.event

abstract class OneParamEvent<T> (val param: T): EventTask{
    open class Exception : RuntimeException()
}
