/*
 * A singleton Moshi adapter factory that hands every lookup to the Kotshi-generated factory.
 */
package com.torlelor.android.plus.shared.data.network

import com.squareup.moshi.JsonAdapter
import se.ansman.kotshi.KotshiJsonAdapterFactory

@KotshiJsonAdapterFactory
object ApplicationJsonAdapterFactory : JsonAdapter.Factory by KotshiApplicationJsonAdapterFactory
