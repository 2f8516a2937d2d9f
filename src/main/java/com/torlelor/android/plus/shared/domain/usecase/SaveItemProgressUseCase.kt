/*
 * Records playback progress twice: once as the single last played item and once on the item
 * itself, skipping both writes for negative progress.
 */
package com.torlelor.android.plus.shared.domain.usecase

import com.torlelor.android.plus.shared.data.models.MetadataFields
import com.torlelor.android.plus.shared.domain.repository.MediaRepository

class SaveItemProgressUseCase(
    private val mediaRepository: MediaRepository
) {

    suspend operator fun invoke(item: MetadataFields, progress: Long) {
        // A position such as -1 writes nothing, while zero passes the check and is stored.
        if (progress < 0) return
        mediaRepository.upsertLastPlayedMediaItem(item, progress)
        mediaRepository.updateMediaItemProgress(item, progress)
    }
}
