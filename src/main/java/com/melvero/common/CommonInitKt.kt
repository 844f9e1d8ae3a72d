/*
 * Holds the lateinit SharedGraph that CommonInit.init assigns and the CommonInit companion getters
 * read.
 */
@file:JvmName("CommonInitKt")

package com.melvero.common

lateinit var mSharedGraph: SharedGraph
