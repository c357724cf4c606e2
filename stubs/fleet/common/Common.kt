// Stand-in for the host's workspace services (fleet.common); only what the project calls.
package fleet.common

const val workspaceDbStorageKey = "workspace"

/** This stand-in workspace has no editor, so there are no open documents to save. */
class WorkspaceDocumentService internal constructor() {
  fun autoSaveAll() {}
}

suspend fun waitForWorkspaceDocumentService() = WorkspaceDocumentService()
