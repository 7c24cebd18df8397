package com.belrivan.viewmodel

/**
     * Entry order fixes the numbers: FILTERS_EDITOR_REQUEST_CODE is 1 and REQUEST_CREATE_WORD is
     * 5, so append new entries last.
     */
enum class RequestCode {
        FILTERS_EDITOR_REQUEST_CODE,
        TEXT_EDITOR_REQUEST_CODE,
        DOODLE_EDITOR_REQUEST_CODE,
        GIFS_EDITOR_REQUEST_CODE,
        REQUEST_CREATE_WORD;

        // Each code takes the next number, starting at 1
        val value: Int = ++RequestCodes.lastCode
}

class RequestCodes {
    companion object {
        /**
         * Bumped as each entry is created, so changing it before RequestCode is first used shifts
         * every value.
         */
        var lastCode: Int = 0
    }
}
