package com.example.ui.screens

// Gives every session list item the same (null) content type.
object HistorySessionNullContentType : Function1<Any?, Void?> {
    /**
     * One shared content type lets any item's slot be reused.
     */
    override fun invoke(it: Any?): Nothing? = null
}
