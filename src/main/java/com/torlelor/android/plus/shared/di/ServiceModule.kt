/*
 * Declares the Koin module that wires up the media stack. It provides one MediaDao from the
 * database built with the injected Context, one MediaRepository on top of that DAO, and use cases
 * that each take the repository. A Context must be registered in the Koin graph before MediaDao is
 * first resolved.
 */
package com.torlelor.android.plus.shared.di

import android.content.Context

import com.torlelor.android.plus.shared.data.database.DatabaseProvider
import com.torlelor.android.plus.shared.data.database.dao.MediaDao
import com.torlelor.android.plus.shared.data.repository.MediaRepositoryImpl
import com.torlelor.android.plus.shared.domain.repository.MediaRepository
import com.torlelor.android.plus.shared.domain.usecase.AddMediaItemsUseCase
import com.torlelor.android.plus.shared.domain.usecase.GetFavoritesUseCase
import com.torlelor.android.plus.shared.domain.usecase.GetLastPlayedItemUseCase
import com.torlelor.android.plus.shared.domain.usecase.GetRecentlyPlayedUseCase
import com.torlelor.android.plus.shared.domain.usecase.IsItemFavoriteUseCase
import com.torlelor.android.plus.shared.domain.usecase.SaveItemProgressUseCase
import com.torlelor.android.plus.shared.domain.usecase.SetMediaItemFavoriteStatusUseCase

import org.koin.dsl.module

val serviceModule =
    module {
        // Because this is a single, the DAO is created once, on first request, and then shared.
        single<MediaDao> { DatabaseProvider.database(context = get<Context>()).mediaDao() }
        single<MediaRepository> { MediaRepositoryImpl(mediaDao = get()) }
        // Each factory gives a new use case instance per injection, while all of them share the
        // single repository.
        factory { GetLastPlayedItemUseCase(mediaRepository = get<MediaRepository>()) }
        factory { SaveItemProgressUseCase(mediaRepository = get<MediaRepository>()) }
        factory { SetMediaItemFavoriteStatusUseCase(mediaRepository = get<MediaRepository>()) }
        factory { GetFavoritesUseCase(mediaRepository = get<MediaRepository>()) }
        factory { GetRecentlyPlayedUseCase(mediaRepository = get<MediaRepository>()) }
        factory { AddMediaItemsUseCase(mediaRepository = get<MediaRepository>()) }
        factory { IsItemFavoriteUseCase(mediaRepository = get<MediaRepository>()) }
    }
