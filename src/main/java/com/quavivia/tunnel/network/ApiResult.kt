package com.quavivia.tunnel.network

/**
 * API result wrapper: either a successful value or an error message.
 */
sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    /**
     * Typed as Nothing so, with covariant T, one Error fits any ApiResult.
     */
    data class Error(val message: String) : ApiResult<Nothing>()
}
