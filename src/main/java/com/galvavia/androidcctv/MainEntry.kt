package com.galvavia.androidcctv

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.galvavia.androidcctv.ui.BlankScreen
import com.galvavia.androidcctv.ui.HomeScreen
import com.galvavia.androidcctv.ui.HubScreen
import com.galvavia.androidcctv.ui.PreviewScreen
import com.galvavia.androidcctv.ui.SettingsScreen
import com.galvavia.androidcctv.ui.theme.ComposeNavigationTheme

/**
 * The app's frame: a navigation bar of AppDestinations, keyed by route, and the screen of the
 * selected route. Each screen keeps its saved state while another one is shown.
 */
@Composable
fun MainEntry() {
    var currentRoute by rememberSaveable { mutableStateOf(AppDestinations.HOME.route) }
    val stateHolder = rememberSaveableStateHolder()

    ComposeNavigationTheme {
        NavigationSuiteScaffold(
            navigationSuiteItems = {
                AppDestinations.entries.forEach { destination ->
                    item(
                        selected = destination.route == currentRoute,
                        onClick = { currentRoute = destination.route },
                        icon = { Icon(destination.icon, contentDescription = destination.label) },
                        label = { Text(destination.label) }
                    )
                }
            }
        ) {
            Scaffold { innerPadding ->
                val modifier = Modifier.fillMaxSize().padding(innerPadding)
                stateHolder.SaveableStateProvider(currentRoute) {
                    when (currentRoute) {
                        "home" -> HomeScreen(modifier)
                        "hub" -> HubScreen(modifier)
                        "preview" -> PreviewScreen(modifier)
                        "settings" -> SettingsScreen(modifier)
                        else -> BlankScreen(modifier)
                    }
                }
            }
        }
    }
}
