/*
 * Carries either a success value or an error code, whose networkError flag defaults to false.
 */
package com.telvovio.catan.network

import com.telvovio.catan.model.ErrorCode

sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>
    data class Err(val code: ErrorCode, val networkError: Boolean = false) : ApiResult<Nothing>
}
