package com.pritabex.app.ui.strings

import com.foldpair.app.R

/** The id of the string resource named [name]; an unknown name throws NoSuchFieldException. */
fun stringResFor(name: String): Int = R.string::class.java.getField(name).getInt(null)
