/*
 * Click callback that asks the view model to delete the captured session by its id.
 */
package com.example.ui.screens

import com.example.data.ScanSessionEntity
import com.example.viewmodel.MainViewModel

private class DeleteSessionAction(
    private val viewModel: MainViewModel,
    private val session: ScanSessionEntity
) : Function0<Unit> {
    override fun invoke() {
        viewModel.deleteSession(session.id)
    }
}
