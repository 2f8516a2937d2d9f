/*
 * Returns the favorite media items for one tab by asking the repository directly, with no sorting,
 * filtering or caching of its own.
 */
package com.torlelor.android.plus.shared.domain.usecase

import com.torlelor.android.plus.shared.data.models.MetadataFields
import com.torlelor.android.plus.shared.domain.repository.MediaRepository

class GetFavoritesUseCase(
    private val mediaRepository: MediaRepository
) {

    /**
     * The tab filter is passed through unchanged.
     */
    suspend operator fun invoke(tab: String): List<MetadataFields> {
        return mediaRepository.getFavorites(tab)
    }
}
