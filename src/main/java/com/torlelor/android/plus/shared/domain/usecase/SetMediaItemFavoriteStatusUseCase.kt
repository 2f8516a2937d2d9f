/*
 * Turns a boolean flag into one of two repository calls, adding the id to favorites when true and
 * removing it when false.
 */
package com.torlelor.android.plus.shared.domain.usecase

import com.torlelor.android.plus.shared.domain.repository.MediaRepository

class SetMediaItemFavoriteStatusUseCase(
    private val mediaRepository: MediaRepository
) {

    suspend operator fun invoke(id: String, favorite: Boolean) {
        if (favorite) {
            mediaRepository.addFavoriteMediaItemById(id)
        } else {
            mediaRepository.removeFavoriteMediaItemById(id)
        }
    }
}
