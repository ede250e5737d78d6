/*
 * Shorter names for the call exception hierarchy and its timeout variant.
 */
package com.valriria.call.data

typealias SceytException = com.valriria.call.data.SceytCallException
typealias OperationTimeout = com.valriria.call.data.SceytCallException.Timeout
