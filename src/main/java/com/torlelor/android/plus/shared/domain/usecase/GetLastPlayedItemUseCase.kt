/*
 * Reads the last played item by asking the repository for the media item with a fixed id,
 * returning its nullable result.
 */
package com.torlelor.android.plus.shared.domain.usecase

import com.torlelor.android.plus.shared.data.models.MetadataFields
import com.torlelor.android.plus.shared.domain.repository.MediaRepository

class GetLastPlayedItemUseCase(
    private val mediaRepository: MediaRepository
) {

    suspend operator fun invoke(): MetadataFields? {
        // Null from the repository is passed on unchanged, so callers must handle there being no
        // item.
        return mediaRepository.getMediaItemById("LAST_PLAYED")
    }
}
