package com.norvibex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun homeShowsGarage() {
        rule.onNodeWithText(rule.activity.getString(R.string.garage)).assertExists()
        rule.onNodeWithText(rule.activity.getString(R.string.new_project)).assertExists()
        rule.onNodeWithText(rule.activity.getString(R.string.your_projects)).assertExists()
    }
}
