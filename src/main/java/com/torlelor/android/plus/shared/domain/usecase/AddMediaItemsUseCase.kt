/*
 * Passes a batch of media items to the repository in one suspend call, without checking or
 * changing them.
 */
package com.torlelor.android.plus.shared.domain.usecase

import com.torlelor.android.plus.shared.data.models.MetadataFields
import com.torlelor.android.plus.shared.domain.repository.MediaRepository

class AddMediaItemsUseCase(
    private val mediaRepository: MediaRepository
) {

    suspend operator fun invoke(vararg items: MetadataFields) {
        // The spread operator hands the vararg array on as separate arguments, so an empty call
        // still reaches the repository.
        mediaRepository.addMediaItems(*items)
    }
}
