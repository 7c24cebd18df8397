package app.api

/**
 * Server error carrier: its own message, or the messages of its errors.
 */
class ApiException(val errorMessage: String?, val errors: List<Throwable>? = null) : RuntimeException(errorMessage)
