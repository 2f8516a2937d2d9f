/*
 * Asks the repository whether an item is a favorite and passes on its nullable answer, so callers
 * see true, false or null.
 */
package com.torlelor.android.plus.shared.domain.usecase

import com.torlelor.android.plus.shared.domain.repository.MediaRepository

class IsItemFavoriteUseCase(
    private val mediaRepository: MediaRepository
) {

    suspend operator fun invoke(id: String): Boolean? {
        return mediaRepository.isItemFavorite(id)
    }
}
