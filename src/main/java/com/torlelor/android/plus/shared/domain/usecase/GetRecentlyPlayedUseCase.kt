/*
 * Returns the recently played media items for one tab straight from the repository, adding no
 * ordering or limit of its own.
 */
package com.torlelor.android.plus.shared.domain.usecase

import com.torlelor.android.plus.shared.data.models.MetadataFields
import com.torlelor.android.plus.shared.domain.repository.MediaRepository

class GetRecentlyPlayedUseCase(
    private val mediaRepository: MediaRepository
) {

    suspend operator fun invoke(tab: String): List<MetadataFields> {
        return mediaRepository.getRecentlyPlayed(tab)
    }
}
