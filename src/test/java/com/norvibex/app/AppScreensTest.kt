/*
 * Drives the real MainActivity through Compose UI tests under Robolectric, walking the garage,
 * project, styles, review, photo editor and settings screens by their visible texts. The helpers
 * scroll the single scrollable list to a label and then click its first match. openSample loads
 * the demo named "sample", whose vehicle appears as "Demo Coupe".
 */
package com.norvibex.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onNodeWithContentDescription
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = rule.activity.getString(id)
    /**
     * onNode needs exactly one scrollable node, which holds while each screen is a single
     * LazyColumn.
     */
    private fun show(label: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(label))
    /**
     * A label can appear more than once, so the first match is clicked, and the UI is then left to
     * settle.
     */
    private fun click(label: String) { show(label); rule.onAllNodesWithText(label).onFirst().performClick(); rule.waitForIdle() }
    private fun openSample() { click("sample"); rule.onNodeWithText("Demo Coupe").assertExists() }

    @Test fun homeOpensAndDeletesProjects() {
        listOf(R.string.garage, R.string.new_project, R.string.your_projects, R.string.test_projects).forEach { show(text(it)) }
        openSample()
        rule.onNodeWithContentDescription(text(R.string.back)).performClick()
        // Counts the Demo Coupe cards before deleting, so the wait can expect exactly one fewer.
        val cards = rule.onAllNodesWithText("Demo Coupe").fetchSemanticsNodes().size
        assertTrue(cards > 0)
        // Deleting the first card must go through the confirmation dialog.
        rule.onAllNodesWithContentDescription(text(R.string.delete)).onFirst().performClick()
        rule.onNodeWithText(text(R.string.delete_project)).assertExists()
        rule.onNodeWithText(text(R.string.delete_action)).performClick()
        // Deletion may finish asynchronously, hence the bounded wait.
        rule.waitUntil(5000) { rule.onAllNodesWithText("Demo Coupe").fetchSemanticsNodes().size == cards - 1 }
    }

    @Test fun newProjectAsksForPhotos() {
        click(text(R.string.new_project))
        rule.onNodeWithText(text(R.string.choose_photos)).assertExists()
        rule.onNodeWithText(text(R.string.new_hint)).assertExists()
    }

    @Test fun stylesLeadToExampleAndPreview() {
        openSample()
        click(text(R.string.choose_styles))
        click(text(R.string.example_label))
        rule.onNodeWithText(text(R.string.example_reference)).assertExists()
        // Selecting on the example screen must flip the button label.
        click(text(R.string.style_select))
        rule.onNodeWithText(text(R.string.style_selected)).assertExists()
        click(text(R.string.style_preview))
        rule.onNodeWithText(text(R.string.with_music)).assertExists()
        // The first template's frame, rendered by SceneRenderer, and no error over it.
        rule.waitUntil(10000) { rule.onAllNodesWithContentDescription("Pulse Grid").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(text(R.string.media_missing)).assertDoesNotExist()
        // Two backs return from the preview through the example to the styles list, where the
        // selection must still show.
        rule.onNodeWithContentDescription(text(R.string.back)).performClick()
        rule.onNodeWithContentDescription(text(R.string.back)).performClick()
        show(text(R.string.style_selected))
        show(text(R.string.export_selected))
    }

    @Test fun reviewEditsPhotoAndConfirmsAll() {
        openSample()
        click(text(R.string.review))
        rule.onAllNodesWithText(text(R.string.verified)).onFirst().assertExists()
        // Types into the first text field, the brand, which resets its confirmation.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("X")
        // The edited brand is confirmed again, and the project screen comes back.
        click(text(R.string.confirm_all))
        rule.onNodeWithText(text(R.string.retry_cutouts)).assertExists()
    }

    @Test fun photoEditorSavesEdits() {
        openSample()
        click(text(R.string.review))
        // The edit button is the only one without a label.
        rule.onAllNodes(SemanticsMatcher("unlabelled button") { it.config.contains(SemanticsActions.OnClick) && !it.config.contains(SemanticsProperties.Text) && !it.config.contains(SemanticsProperties.ContentDescription) }).onFirst().performClick()
        rule.onNodeWithText(text(R.string.check_hint)).assertExists()
        rule.onNode(hasSetTextAction() and hasText(text(R.string.topic))).performTextReplacement("test topic")
        rule.onNodeWithText(text(R.string.save)).performScrollTo().performClick()
        rule.onNodeWithText(text(R.string.check_hint)).assertDoesNotExist()
        // The saved topic is expected back in upper case.
        rule.onNodeWithText("TEST TOPIC").assertExists()
    }

    @Test fun settingsSaveOnlyValidKeys() {
        click(text(R.string.settings))
        rule.onNodeWithText(text(R.string.personal_key_absent)).assertExists()
        // Text that lacks the required key form is refused with the invalid-key message.
        rule.onNode(hasSetTextAction()).performTextInput("not a key")
        click(text(R.string.key_save))
        rule.onNodeWithText(text(R.string.key_invalid)).assertExists()
        // KEY passes, after which the screen reports a configured key.
        rule.onNode(hasSetTextAction()).performTextReplacement(KEY)
        click(text(R.string.key_save))
        rule.onNodeWithText(text(R.string.personal_key_configured)).assertExists()
        click(text(R.string.copy_diagnostics))
        rule.onNodeWithText(text(R.string.diagnostics_copied)).assertExists()
    }

    @Test fun languageChoiceChangesAppTexts() {
        click(text(R.string.settings))
        click("Українська")
        click(text(R.string.copy_diagnostics))
        // After switching to Ukrainian, app messages appear in that language.
        rule.onNodeWithText("Діагностику скопійовано").assertExists()
        // Restores the system language at the end.
        click(text(R.string.system_language))
    }
}
