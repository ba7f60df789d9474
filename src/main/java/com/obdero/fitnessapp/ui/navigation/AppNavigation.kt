/*
 * Builds the app's whole navigation graph in Compose and draws the shared overlays above it.
 * AppNavigation starts on a splash route that picks the first screen, then maps each route to a
 * ViewModel factory and a screen, and draws what's-new, achievement, friend-result, height-check
 * and level overlays over the scaffold. The overlay state lives in remembered holders inside
 * AppNavigation: the celebration queue, the open celebration dialog, the pending what's-new
 * version, the level-up moment and the started flag. The helper functions below read and change
 * those holders. Effects keyed on uid and started react to sign-in, sign-out, notification deep
 * links and outdoor-cardio requests, and none of them acts until the splash has set started after
 * its first navigation.
 */
package com.obdero.fitnessapp.ui.navigation

import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ShowChart
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.obdero.fitnessapp.FitnessApplication
import com.obdero.fitnessapp.MainActivity
import com.obdero.fitnessapp.NotificationDeepLink
import com.obdero.fitnessapp.UserSession
import com.obdero.fitnessapp.data.Achievement
import com.obdero.fitnessapp.data.SessionTemplate
import com.obdero.fitnessapp.firstrun.StartScreen
import com.obdero.fitnessapp.firstrun.StartScreens
import com.obdero.fitnessapp.friends.ResultText
import com.obdero.fitnessapp.sync.SyncWorker
import com.obdero.fitnessapp.tips.LocalFeatureTips
import com.obdero.fitnessapp.ui.achievements.AchievementBanner
import com.obdero.fitnessapp.ui.achievements.AchievementCelebrationDialog
import com.obdero.fitnessapp.ui.achievements.AchievementDetailScreen
import com.obdero.fitnessapp.ui.achievements.AchievementsScreen
import com.obdero.fitnessapp.ui.achievements.AchievementsViewModel
import com.obdero.fitnessapp.ui.auth.RestoreScreen
import com.obdero.fitnessapp.ui.auth.RestoreViewModel
import com.obdero.fitnessapp.ui.auth.SignInScreen
import com.obdero.fitnessapp.ui.auth.SignInViewModel
import com.obdero.fitnessapp.ui.design.LocalAppSettings
import com.obdero.fitnessapp.ui.dailygoals.CustomGoalsScreen
import com.obdero.fitnessapp.ui.dailygoals.DailyGoalsScreen
import com.obdero.fitnessapp.ui.dailygoals.DailyGoalsViewModel
import com.obdero.fitnessapp.ui.design.LocalSnackbarHostState
import com.obdero.fitnessapp.ui.friends.FriendsCardViewModel
import com.obdero.fitnessapp.ui.friends.ResultBanner
import com.obdero.fitnessapp.ui.history.HistoryScreen
import com.obdero.fitnessapp.ui.history.HistoryViewModel
import com.obdero.fitnessapp.ui.home.HomeScreen
import com.obdero.fitnessapp.ui.home.HomeViewModel
import com.obdero.fitnessapp.ui.friends.FriendsScreen
import com.obdero.fitnessapp.ui.friends.FriendsViewModel
import com.obdero.fitnessapp.ui.inbox.InboxEventKind
import com.obdero.fitnessapp.ui.inbox.InboxScreen
import com.obdero.fitnessapp.ui.inbox.InboxViewModel
import com.obdero.fitnessapp.ui.intro.IntroScreen
import com.obdero.fitnessapp.ui.levels.BackfillIntroSheet
import com.obdero.fitnessapp.ui.levels.HowXpWorksSheet
import com.obdero.fitnessapp.ui.levels.LevelUpCelebration
import com.obdero.fitnessapp.ui.levels.LevelUpMoment
import com.obdero.fitnessapp.ui.levels.LocalLevelRepository
import com.obdero.fitnessapp.ui.levels.LocalLevelStatus
import com.obdero.fitnessapp.ui.cardio.CardioSessionSummaryScreen
import com.obdero.fitnessapp.ui.cardio.CardioSessionSummaryViewModel
import com.obdero.fitnessapp.ui.cardio.IndoorCardioScreen
import com.obdero.fitnessapp.ui.cardio.IndoorCardioViewModel
import com.obdero.fitnessapp.ui.cardio.OutdoorCardioScreen
import com.obdero.fitnessapp.ui.cardio.OutdoorCardioViewModel
import com.obdero.fitnessapp.ui.locker.LockerScreen
import com.obdero.fitnessapp.ui.route.RouteScreen
import com.obdero.fitnessapp.ui.log.LogScreen
import com.obdero.fitnessapp.BuildConfig
import com.obdero.fitnessapp.ui.log.LogViewModel
import com.obdero.fitnessapp.ui.stats.StatsScreen
import com.obdero.fitnessapp.ui.stats.StatsViewModel
import com.obdero.fitnessapp.ui.profile.AppearanceScreen
import com.obdero.fitnessapp.ui.profile.HeightFixHost
import com.obdero.fitnessapp.ui.profile.ProfileDetailsScreen
import com.obdero.fitnessapp.ui.profile.ProfileDetailsViewModel
import com.obdero.fitnessapp.ui.profile.ProfileSetupScreen
import com.obdero.fitnessapp.ui.profile.ProfileSetupViewModel
import com.obdero.fitnessapp.ui.profile.UnitsScreen
import com.obdero.fitnessapp.ui.profile.PickUsernamePrompt
import com.obdero.fitnessapp.ui.profile.ProfileScreen
import com.obdero.fitnessapp.ui.profile.ProfileViewModel
import com.obdero.fitnessapp.ui.profile.SignInSecurityViewModel
import com.obdero.fitnessapp.ui.newsession.NewSessionScreen
import com.obdero.fitnessapp.ui.newsession.NewSessionViewModel
import com.obdero.fitnessapp.ui.strength.MyExercisesScreen
import com.obdero.fitnessapp.ui.strength.MyExercisesViewModel
import com.obdero.fitnessapp.ui.strength.StrengthWorkoutScreen
import com.obdero.fitnessapp.ui.strength.StrengthWorkoutViewModel
import com.obdero.fitnessapp.ui.share.ShareKind
import com.obdero.fitnessapp.ui.share.SharePreviewScreen
import com.obdero.fitnessapp.ui.share.SharePreviewViewModel
import com.obdero.fitnessapp.ui.theme.fitBackground
import com.obdero.fitnessapp.units.HeightUnits
import com.obdero.fitnessapp.units.WeightUnits
import com.obdero.fitnessapp.whatsnew.ReleaseNotes
import com.obdero.fitnessapp.whatsnew.WhatsNewSheet
import com.obdero.fitnessapp.xp.LevelRepository
import com.obdero.fitnessapp.xp.LevelStatus
import com.obdero.fitnessapp.xp.RewardCatalog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.obdero.fitnessapp.ui.design.ActivityNames

/** The main screens, reached from the bottom bar. */
private val bottomItems = listOf(
    BottomNavItem(Routes.HOME, "Home", Icons.Outlined.Home),
    BottomNavItem(Routes.LOG, "Log", Icons.Outlined.AddCircleOutline),
    BottomNavItem(Routes.HISTORY, "History", Icons.Outlined.History),
    BottomNavItem(Routes.STATS, "Stats", Icons.AutoMirrored.Outlined.ShowChart),
    BottomNavItem(Routes.PROFILE, "Profile", Icons.Outlined.Person),
)

/**
 * The app's screens: starts at the splash, picks the first screen, then hosts the routes with the
 * bottom bar, the snackbars and the overlays every screen shares (what's new, achievement
 * celebrations, the level-up celebration and the backfill intro, friend results, overtake toasts).
 * Notification deep links arrive through [pendingNotificationDeepLink].
 */
@Composable
fun AppNavigation(
    application: FitnessApplication,
    navigateToOutdoorCardioRequestId: Int,
    pendingNotificationDeepLink: NotificationDeepLink?,
    onStartRouteResolved: () -> Unit,
) {
    val app = application
    // One controller remembered for the whole composition; every route body, effect and overlay
    // callback below navigates through this same instance.
    val navController = rememberNavController()
    // Navigation runs on the main thread, also where it resumes after a suspending call.
    val navScope = rememberCoroutineScope { Dispatchers.Main }
    // Remembered once and handed to screens through LocalSnackbarHostState; the save snackbars
    // below also post here, so they survive the screen that asked for them being popped.
    val snackbarHostState = remember { SnackbarHostState() }
    // Version code whose release note sheet is open, or null for no sheet; navigateToStart and the
    // profile's What's new entry set it, and dismissing the sheet clears it.
    val pendingWhatsNew = remember { mutableStateOf<Int?>(null) }
    // Unlocked achievements waiting for the banner, shown one at a time from the front;
    // queueCelebration keeps ids unique and bannerDone removes them.
    val celebrations = remember { mutableStateListOf<Achievement>() }
    // The achievement whose full celebration dialog is open, or null when closed; set from the
    // banner, a celebration deep link or the celebration loop.
    val fullCelebration = remember { mutableStateOf<Achievement?>(null) }
    // Counts banners that really left the queue: bannerDone adds one only when it removed
    // something.
    val bannersShown = remember { mutableIntStateOf(0) }
    // Set once the splash has picked the first screen.
    val started = remember { mutableStateOf(false) }
    // Starts from the repository's current user rather than null, so the first frame already knows
    // who is signed in instead of briefly acting signed out.
    val currentUser = app.authRepository.authState.collectAsState(app.authRepository.currentUser)
    // Null means signed out; the per-account effects, flows and overlays below key on this value.
    val uid = currentUser.value?.uid
    // The destination's declared route, so for routes with arguments this is the pattern with its
    // placeholders, not the filled-in path; null before the graph has a destination.
    val route = navController.currentBackStackEntryAsState().value?.destination?.route
    // Lets long-running coroutines (the toast collector and the effects) read the latest route
    // without restarting when it changes; a null route reads as an empty string.
    val routeNow = rememberUpdatedState(route.orEmpty())
    // Held for the haptic tick that RouteToastCollector plays with each toast.
    val view = LocalView.current
    // The signed-in account's level, for the screens and the level overlays.
    val levelRepo = remember(uid, started.value) { if (uid == null || !started.value) null else app.session.levelRepository }
    // The flow is rebuilt only when the repository changes; while it is null an empty flow is
    // collected, so the status stays at the default LevelStatus().
    val levelStatus by remember(levelRepo) { levelRepo?.observe() ?: emptyFlow() }.collectAsState(LevelStatus())
    // Null while signed out or before the splash finishes; otherwise the signed-in profile, whose
    // name and photo the appearance, route, locker and level-up screens show.
    val profile by remember(uid, started.value) {
        if (uid == null || !started.value) emptyFlow() else app.session.userProfileRepository.observeProfile()
    }.collectAsState(null)
    // The level-up being celebrated, or null; set by the levelStatus effect or a level-up deep
    // link, and cleared by the celebration's done action.
    val levelUp = remember { mutableStateOf<LevelUpMoment?>(null) }
    // Whether the how-XP sheet is open; only the backfill intro's onHowXp opens it.
    val showHowXp = remember { mutableStateOf(false) }

    // Mirrors HeightFixHost's return value, so the tip blocker can count the height check as an
    // overlay.
    val heightFixShown = remember { mutableStateOf(false) }
    // A tip never shows over another overlay.
    SideEffect {
        // SideEffect runs after every successful composition, so the flag follows the overlay
        // states; for example, dismissing the what's-new sheet with nothing else open clears
        // blocked on the next recomposition.
        app.featureTips.blocked = pendingWhatsNew.value != null || fullCelebration.value != null || levelUp.value != null ||
            heightFixShown.value
    }

    // A level reached (in the app, or announced while it was closed) is celebrated until recorded.
    LaunchedEffect(levelStatus) { levelUpMoment(levelStatus)?.let { levelUp.value = it } }

    // Per-account work while signed in: achievements to celebrate and "you passed X" toasts.
    LaunchedEffect(uid, started.value) {
        // Keyed on both values, so switching accounts or signing out cancels the previous run, and
        // with it the collectors it launched, before anything new starts.
        if (uid == null || !started.value) return@LaunchedEffect
        // The session is looked up off the main thread; with no signed-in session the effect ends
        // and collects nothing.
        val session = withContext(Dispatchers.IO) { app.signedInSession() } ?: return@LaunchedEffect
        // withContext returns only when both launched children finish, so the effect stays
        // suspended here holding the two collectors until a key change or leaving the composition
        // cancels them.
        withContext(Dispatchers.Main) {
            // Receives the queue and the dialog state, so celebrations it finds show through the
            // same banner and dialog as the rest of the app.
            launch { CelebrationLoop(app, celebrations, fullCelebration).collectCelebrations() }
            // Each text passes through RouteToastCollector, which checks routeNow at the moment it
            // arrives.
            launch { session.overtakes.toasts.collect(RouteToastCollector(app, view, routeNow)) }
        }
    }

    // Signed out (from the profile, or by another phone): back to the sign-in screen.
    LaunchedEffect(uid, started.value) {
        // Nothing happens while someone is signed in, before the splash has chosen (it routes to
        // sign-in itself) or when sign-in is already showing, which prevents navigating to it
        // twice.
        if (uid != null || !started.value || routeNow.value == Routes.SIGN_IN) return@LaunchedEffect
        // Clears the previous account's pending overlays so they don't appear over the sign-in
        // screen or carry over to the next account.
        celebrations.clear()
        fullCelebration.value = null
        levelUp.value = null
        // Popping up to the graph root inclusively empties the whole back stack, so Back from
        // sign-in leaves the app rather than returning to a signed-in screen.
        navController.navigate(Routes.SIGN_IN) { popUpTo(navController.graph.id) { inclusive = true } }
    }

    // A notification's destination, once the first screen is chosen and someone is signed in.
    LaunchedEffect(pendingNotificationDeepLink?.nonce, started.value) {
        // No pending link: nothing to do.
        val link = pendingNotificationDeepLink ?: return@LaunchedEffect
        if (!started.value || uid == null) return@LaunchedEffect
        when (link.destination) {
            // launchSingleTop keeps a second copy of the screen off the stack when it is already
            // on top; log, friends and daily goals all use it.
            MainActivity.DESTINATION_LOG -> navController.navigate(Routes.LOG) { launchSingleTop = true }
            MainActivity.DESTINATION_FRIENDS -> navController.navigate(Routes.FRIENDS) { launchSingleTop = true }
            MainActivity.DESTINATION_DAILY_GOALS -> navController.navigate(Routes.DAILY_GOALS) { launchSingleTop = true }
            // No single-top here, so each link pushes a fresh achievements entry carrying its own
            // highlight id.
            MainActivity.DESTINATION_ACHIEVEMENTS -> navController.navigate(Routes.achievements(link.achievementId))
            MainActivity.DESTINATION_CELEBRATION -> {
                val id = link.achievementId
                // The achievement named by the link is looked up among all of them; if none
                // matches, the first unlock still owed a celebration opens instead, and if there
                // is none either the dialog stays closed.
                fullCelebration.value = app.achievementRepository.getAll().firstOrNull { it.id == id }
                    ?: app.achievementRepository.owedCelebrations().firstOrNull()
            }
            // Reads the level state now rather than waiting for the collected flow; levelUpMoment
            // returns null when nothing is pending, and then the overlay is left alone.
            MainActivity.DESTINATION_LEVEL_UP -> levelUpMoment(app.session.levelRepository.current())?.let { levelUp.value = it }
        }
    }

    // The ongoing and recovery notifications open outdoor cardio (an end request is then taken there).
    LaunchedEffect(navigateToOutdoorCardioRequestId, started.value) {
        // A request id of 0 means no request, and each new non-zero id re-runs the effect; like
        // the other effects it also waits for the splash and a signed-in user.
        if (navigateToOutdoorCardioRequestId == 0 || !started.value || uid == null) return@LaunchedEffect
        // Already open: the screen stays as it is (and takes an end request itself).
        if (routeNow.value != Routes.OUTDOOR_CARDIO) navController.navigate(Routes.outdoorCardio())
    }

    // Unseen friend results for the signed-in account; the banner shows only the first, but
    // opening or dismissing it marks every result in this list as seen.
    val unseenResults by remember(uid, started.value) {
        if (uid == null || !started.value) emptyFlow() else app.session.db.friendResultDao().observeUnseen()
    }.collectAsState(emptyList())

    // Everything inside, every route included, reads the snackbar host, feature tips, level status
    // and level repository from these locals.
    CompositionLocalProvider(
        LocalSnackbarHostState provides snackbarHostState,
        LocalFeatureTips provides app.featureTips,
        LocalLevelStatus provides levelStatus,
        LocalLevelRepository provides levelRepo,
    ) {
        // WindowInsets(0) makes the scaffold add no system insets to its content, so only the
        // bars' padding reaches the screens and each screen handles its own insets.
        Scaffold(
            containerColor = fitBackground,
            contentWindowInsets = WindowInsets(0),
            snackbarHost = { SnackbarHost(snackbarHostState, snackbar = fitSnackbarFactory()) },
            bottomBar = {
                if (bottomItems.any { it.route == route }) {
                    // Drawn only when the current route is one of the five bottom items, so
                    // detail, cardio and setup screens show no bar.
                    NavigationBar {
                        bottomItems.forEach { item ->
                            NavigationBarItem(
                                selected = route == item.route,
                                onClick = {
                                    navController.navigate(item.route) {
                                        // Pops back to home and saves the state of what was
                                        // popped, so each tab keeps its own stack and home stays
                                        // at the base, and Back from any tab lands on home.
                                        popUpTo(Routes.HOME) { saveState = true }
                                        // Tapping the tab already open does not push another copy.
                                        launchSingleTop = true
                                        // Returning to a tab restores the stack saved when it was
                                        // left.
                                        restoreState = true
                                    }
                                },
                                icon = { Icon(item.icon, contentDescription = null) },
                                label = { Text(item.label) },
                            )
                        }
                    }
                }
            },
        ) { padding ->
            Box(Modifier.padding(padding)) {
                // The splash route draws nothing; its effect replaces it with the first real
                // screen.
                NavHost(navController, startDestination = Routes.SPLASH) {
                    composable(Routes.SPLASH) {
                        // The system splash stays on screen until this has picked the first screen.
                        LaunchedEffect(Unit) {
                            // Navigation happens before started is set, so the effects above,
                            // which wait for started, only run once the first screen is in place;
                            // the caller is told last.
                            withContext(Dispatchers.Main) { navigateToStart(app, navController, pendingWhatsNew) }
                            started.value = true
                            onStartRouteResolved()
                        }
                    }
                    composable(Routes.SIGN_IN) {
                        // The ViewModel is created once per back stack entry; the factory is used
                        // only on first creation.
                        val viewModel: SignInViewModel = viewModel(
                            factory = SignInViewModel.Factory(app.authRepository, afterSignInCallback(app), app.signedOutNotice()),
                        )
                        // Re-runs when the user or the ViewModel's busy flag changes, and
                        // navigateWhenSignedIn decides from these whether to leave sign-in.
                        LaunchedEffect(currentUser.value, viewModel.busy) {
                            withContext(Dispatchers.Main) { navigateWhenSignedIn(viewModel, navController, app, currentUser) }
                        }
                        SignInScreen(viewModel)
                    }
                    composable(Routes.RESTORE) {
                        // A retry is handed to SyncWorker.runNow.
                        val viewModel: RestoreViewModel = viewModel(
                            factory = RestoreViewModel.Factory(app.session.sync, retryLater = { SyncWorker.runNow(app) }),
                        )
                        // The profile check suspends, so it runs on navScope instead of in the
                        // click handler.
                        RestoreScreen(viewModel, onFinished = { navScope.launch { navigateAfterProfileCheck(app, navController) } })
                    }
                    composable(Routes.INTRO) {
                        // The flag is written before the start route is recomputed, so
                        // signedInStartRoute sees the intro as seen.
                        IntroScreen(onDone = {
                            app.firstRun.introSeen = true
                            navScope.launch {
                                // The intro leaves the back stack, so Back cannot return to it.
                                navController.navigate(signedInStartRoute(app)) { popUpTo(Routes.INTRO) { inclusive = true } }
                            }
                        })
                    }
                    composable(Routes.LOG) {
                        val viewModel: LogViewModel = viewModel(
                            factory = LogViewModel.Factory(app.settingsRepository, app.templateRepository),
                        )
                        // Every button maps to a route; a strength template opens the strength
                        // workout with its id, and any other template opens the new-session form
                        // with its type and id.
                        LogScreen(
                            viewModel = viewModel,
                            onManualEntryClick = { navController.navigate(Routes.newSession()) },
                            onOutdoorClick = { kind -> navController.navigate(Routes.outdoorCardio(kind)) },
                            onIndoorClick = { navController.navigate(Routes.INDOOR_CARDIO) },
                            onIndoorManualClick = { navController.navigate(Routes.newSession(SessionTemplate.TYPE_INDOOR)) },
                            onStrengthClick = { navController.navigate(Routes.strengthWorkout()) },
                            onUseTemplate = { template ->
                                navController.navigate(
                                    if (template.type == SessionTemplate.TYPE_STRENGTH) Routes.strengthWorkout(template.id)
                                    else Routes.newSession(template.type, template.id),
                                )
                            },
                        )
                    }
                    // -1 is the default meaning no template, since a Long argument cannot be null.
                    composable(
                        Routes.STRENGTH_WORKOUT,
                        arguments = listOf(navArgument("templateId") { type = NavType.LongType; defaultValue = -1L }),
                    ) { entry ->
                        val units = LocalAppSettings.current.unitSystem
                        // takeIf turns the -1 default into null; for example templateId=7 gives 7,
                        // and no argument gives -1 and so null.
                        val templateId = entry.arguments?.getLong("templateId")?.takeIf { it >= 0 }
                        // The same ViewModel serves new workouts (no session id, optional
                        // template) and the session detail below (session id, no template).
                        val viewModel: StrengthWorkoutViewModel = viewModel(
                            factory = StrengthWorkoutViewModel.Factory(
                                app.repository, app.templateRepository, app.exerciseRepository, units, null, templateId,
                            ),
                        )
                        // The entry is popped first and then the snackbar shows; the snackbar
                        // lives in the shared scaffold, so the pop does not cut it short.
                        StrengthWorkoutScreen(
                            viewModel = viewModel,
                            onClose = { navController.popBackStack() },
                            onSaved = {
                                navController.popBackStack()
                                navScope.launch { showWorkoutSavedSnackbar(snackbarHostState) }
                            },
                            onMyExercises = { navController.navigate(Routes.MY_EXERCISES) },
                        )
                    }
                    // sessionId has no default, so this route always needs a session id.
                    composable(
                        Routes.SESSION_DETAIL,
                        arguments = listOf(navArgument("sessionId") { type = NavType.LongType }),
                    ) { entry ->
                        val units = LocalAppSettings.current.unitSystem
                        // Units are read when the ViewModel is created; a later unit change does
                        // not rebuild it, because the instance is kept for its back stack entry.
                        val viewModel: StrengthWorkoutViewModel = viewModel(
                            factory = StrengthWorkoutViewModel.Factory(
                                app.repository, app.templateRepository, app.exerciseRepository, units,
                                entry.arguments?.getLong("sessionId"), null,
                            ),
                        )
                        StrengthWorkoutScreen(
                            viewModel = viewModel,
                            onClose = { navController.popBackStack() },
                            onSaved = {
                                navController.popBackStack()
                                navScope.launch { showWorkoutUpdatedSnackbar(snackbarHostState) }
                            },
                            onMyExercises = { navController.navigate(Routes.MY_EXERCISES) },
                        )
                    }
                    composable(Routes.MY_EXERCISES) {
                        val viewModel: MyExercisesViewModel = viewModel(factory = MyExercisesViewModel.Factory(app.exerciseRepository))
                        MyExercisesScreen(viewModel, onBack = { navController.popBackStack() })
                    }
                    // type is nullable with a null default; templateId uses -1 as no template, as
                    // in the strength route.
                    composable(
                        Routes.NEW_SESSION,
                        arguments = listOf(
                            navArgument("type") { type = NavType.StringType; nullable = true; defaultValue = null },
                            navArgument("templateId") { type = NavType.LongType; defaultValue = -1L },
                        ),
                    ) { entry ->
                        val templateId = entry.arguments?.getLong("templateId")?.takeIf { it >= 0 }
                        // An empty type string is treated the same as a missing one, so the form
                        // gets null in both cases.
                        val viewModel: NewSessionViewModel = viewModel(
                            factory = NewSessionViewModel.Factory(
                                app.repository, app.cardioRepository, app.templateRepository, app.userProfileRepository,
                                entry.arguments?.getString("type")?.takeIf { it.isNotEmpty() }, templateId,
                            ),
                        )
                        // The form is popped before the saved session opens, so Back from the
                        // saved session skips the finished form.
                        NewSessionScreen(
                            viewModel = viewModel,
                            onClose = { navController.popBackStack() },
                            // The saved session opens in its own screen in place of the form.
                            onSaved = { saved ->
                                navController.popBackStack()
                                openSession(navController, if (saved.isWorkout) "workout" else "cardio", saved.id)
                            },
                            onStrength = { navigateToStrengthWorkout(navController, templateId) },
                        )
                    }
                    // Detail for one achievement; the id argument has no default.
                    composable(
                        Routes.ACHIEVEMENT_DETAIL,
                        arguments = listOf(navArgument("id") { type = NavType.LongType }),
                    ) { entry ->
                        val viewModel: AchievementsViewModel = viewModel(
                            factory = AchievementsViewModel.Factory(
                                app.achievementRepository, app.repository, app.cardioRepository, app.goalRepository,
                            ),
                        )
                        // A missing arguments bundle falls back to id 0.
                        AchievementDetailScreen(
                            viewModel = viewModel,
                            achievementId = entry.arguments?.getLong("id") ?: 0L,
                            quotes = app.quoteRepository,
                            onBack = { navController.popBackStack() },
                            onShare = { id -> navController.navigate(Routes.shareCard(ShareKind.ACHIEVEMENT, id)) },
                        )
                    }
                    // The screens of these routes are reached from the start screen, the bottom bar
                    // and the other screens.
                    composable(Routes.PROFILE_SETUP) {
                        // Read so that the setup form starts in the units the user's settings
                        // resolve to.
                        val settings = LocalAppSettings.current
                        // Height and weight units each combine their own setting with the overall
                        // unit system before reaching the form.
                        val viewModel: ProfileSetupViewModel = viewModel(
                            factory = ProfileSetupViewModel.factory(
                                app.session.userProfileRepository,
                                setBodyUnitsCallback(app.settingsRepository),
                                HeightUnits.effectiveUnit(settings.heightUnit, settings.unitSystem),
                                WeightUnits.effectiveUnit(settings.weightUnit, settings.unitSystem),
                                usernameFreeCallback(app.session),
                                ClaimUsernameRef(app.session),
                            ),
                        )
                        // Setup is removed from the stack on finishing, so Back from home does not
                        // reopen it.
                        ProfileSetupScreen(viewModel, onDone = {
                            navController.navigate(Routes.HOME) { popUpTo(Routes.PROFILE_SETUP) { inclusive = true } }
                        })
                    }

                    composable(Routes.PROFILE) {
                        // Read once per composition, so the factory and the username flow below
                        // both use the same session.
                        val session = app.session
                        // Sign-out, data deletion, account deletion and stopping a running session
                        // arrive as action objects, so the ViewModel triggers them without holding
                        // the app itself.
                        val viewModel: ProfileViewModel = viewModel(
                            factory = ProfileViewModel.Factory(
                                app.authRepository, session.userProfileRepository, session.repository,
                                session.cardioRepository, session.achievementRepository,
                                session.activityTotalsRepository, session.sync,
                                leaveAccount = SignOutAction(app),
                                deleteData = DeleteMyDataAction(app),
                                finishDelete = FinishAccountDeleteAction(app),
                                stopSessions = { stopAndSaveRunningSession(app) },
                            ),
                        )
                        val security: SignInSecurityViewModel = viewModel(
                            factory = SignInSecurityViewModel.Factory(app.authRepository),
                        )
                        // Only when this is true does the profile get a username prompt; otherwise
                        // pickUsername stays null.
                        val needsNewUsername by session.usernameStatus.needsNewUsername.collectAsState()
                        ProfileScreen(
                            viewModel = viewModel,
                            security = security,
                            onDetailsClick = { navController.navigate(Routes.PROFILE_DETAILS) },
                            onAchievementsClick = { navController.navigate(Routes.achievements()) },
                            onDailyGoalsClick = { navController.navigate(Routes.DAILY_GOALS) },
                            onUnitsClick = { navController.navigate(Routes.UNITS) },
                            onAppearanceClick = { navController.navigate(Routes.APPEARANCE) },
                            // Signing out clears the uid, and the effect above goes back to sign-in.
                            onSignedOut = {},
                            onMyExercisesClick = { navController.navigate(Routes.MY_EXERCISES) },
                            onRouteClick = { navController.navigate(Routes.ROUTE) },
                            onLockerClick = { navController.navigate(Routes.LOCKER) },
                            whatsNew = ReleaseNotes.forVersion(BuildConfig.VERSION_CODE),
                            onWhatsNewClick = { pendingWhatsNew.value = BuildConfig.VERSION_CODE },
                            onShowTipsAgain = ShowTipsAgainAction(app.featureTips),
                            pickUsername = if (!needsNewUsername) null else PickUsernamePrompt(
                                save = { pickUsername(app, it) },
                                dismiss = DismissUsernamePromptAction(session.usernameStatus),
                            ),
                            onFriendsClick = { navController.navigate(Routes.FRIENDS) },
                        )
                    }

                    composable(Routes.PROFILE_DETAILS) {
                        val viewModel: ProfileDetailsViewModel = viewModel(
                            factory = ProfileDetailsViewModel.Factory(app, app.session.userProfileRepository, app.settingsRepository),
                        )
                        ProfileDetailsScreen(viewModel, onBack = { navController.popBackStack() })
                    }
                    composable(Routes.UNITS) {
                        UnitsScreen(app.settingsRepository, onBack = { navController.popBackStack() })
                    }
                    composable(Routes.APPEARANCE) {
                        AppearanceScreen(
                            app.settingsRepository,
                            onBack = { navController.popBackStack() },
                            name = profile?.fullName.orEmpty(),
                            photoJpeg = profile?.photoJpeg,
                            onOpenLocker = { navController.navigate(Routes.LOCKER) },
                        )
                    }

                    // Home's ViewModel is built over the signed-in session's repositories plus the
                    // friend inbox events.
                    composable(Routes.HOME) {
                        val session = app.session
                        val viewModel: HomeViewModel = viewModel(
                            factory = HomeViewModel.Factory(
                                session.repository, session.cardioRepository, session.goalRepository,
                                session.hydrationRepository, session.userProfileRepository, session.achievementRepository,
                                app.settingsRepository, session.dailyStepsRepository, session.activityTotalsRepository,
                                session.waterGoalRepository, session.friendInboxEvents(),
                            ),
                        )
                        // The friends card has its own ViewModel; its state is collected fresh on
                        // every recomposition of this route.
                        val friendsCard: FriendsCardViewModel = viewModel(factory = FriendsCardViewModel.factory(session))
                        HomeScreen(
                            viewModel = viewModel,
                            friendsCard = friendsCard.state.collectAsState().value,
                            onGoalsClick = { navController.navigate(Routes.DAILY_GOALS) },
                            onInboxClick = { navController.navigate(Routes.INBOX) },
                            onFriendsClick = { navController.navigate(Routes.FRIENDS) },
                            onHideFriendsCard = { navScope.launch { HideFriendsCardWhileAlone(app)(this) } },
                            onRecentItemClick = OpenSessionHandler(navController),
                        )
                    }

                    // Daily goals and custom goals both call dailyGoalsViewModel, but each back
                    // stack entry keeps its own ViewModel, so the two screens hold separate
                    // instances.
                    composable(Routes.DAILY_GOALS) {
                        DailyGoalsScreen(
                            viewModel = dailyGoalsViewModel(app),
                            onBack = { navController.popBackStack() },
                            onCustomGoalsClick = { navController.navigate(Routes.CUSTOM_GOALS) },
                            onHistoryClick = { navController.navigate(Routes.HISTORY) },
                            onSessionClick = { type, id -> openSession(navController, type, id) },
                            onShareToday = { navController.navigate(Routes.shareCard(ShareKind.TODAY)) },
                        )
                    }

                    composable(Routes.CUSTOM_GOALS) {
                        CustomGoalsScreen(viewModel = dailyGoalsViewModel(app), onBack = { navController.popBackStack() })
                    }

                    // Indoor cardio gets the application itself alongside its repositories.
                    composable(Routes.INDOOR_CARDIO) {
                        val viewModel: IndoorCardioViewModel = viewModel(
                            factory = IndoorCardioViewModel.Factory(
                                app, app.cardioRepository, app.userProfileRepository, app.settingsRepository, app.quoteRepository,
                            ),
                        )
                        // The summary replaces the cardio screen, so Back from the summary does
                        // not return to a finished tracking screen; outdoor cardio does the same.
                        IndoorCardioScreen(
                            viewModel = viewModel,
                            onBack = { navController.popBackStack() },
                            onSummary = { id ->
                                navController.navigate(Routes.cardioSessionSummary(id)) { popUpTo(Routes.INDOOR_CARDIO) { inclusive = true } }
                            },
                        )
                    }
                    // kind defaults to "running", and the same fallback covers a missing arguments
                    // bundle.
                    composable(
                        Routes.OUTDOOR_CARDIO,
                        arguments = listOf(navArgument("kind") { type = NavType.StringType; defaultValue = "running" }),
                    ) { entry ->
                        val viewModel: OutdoorCardioViewModel = viewModel(
                            factory = OutdoorCardioViewModel.Factory(
                                app, app.settingsRepository, app.cardioRepository, entry.arguments?.getString("kind") ?: "running",
                            ),
                        )
                        OutdoorCardioScreen(
                            viewModel = viewModel,
                            onBack = { navController.popBackStack() },
                            onSummary = { id ->
                                navController.navigate(Routes.cardioSessionSummary(id)) { popUpTo(Routes.OUTDOOR_CARDIO) { inclusive = true } }
                            },
                        )
                    }
                    // sessionId is required by the route; a missing bundle falls back to 0.
                    composable(
                        Routes.CARDIO_SESSION_SUMMARY,
                        arguments = listOf(navArgument("sessionId") { type = NavType.LongType }),
                    ) { entry ->
                        val viewModel: CardioSessionSummaryViewModel = viewModel(
                            factory = CardioSessionSummaryViewModel.Factory(app.cardioRepository, entry.arguments?.getLong("sessionId") ?: 0L),
                        )
                        CardioSessionSummaryScreen(
                            viewModel = viewModel,
                            onBack = { navController.popBackStack() },
                            onShareCard = { id -> navController.navigate(Routes.shareCard(ShareKind.SESSION, id)) },
                        )
                    }

                    composable(Routes.HISTORY) {
                        val viewModel: HistoryViewModel = viewModel(
                            factory = HistoryViewModel.Factory(
                                app.repository, app.cardioRepository, app.settingsRepository, app.session.activityTotalsRepository,
                            ),
                        )
                        // Workout rows open the session detail and cardio rows the cardio summary,
                        // both through openSession.
                        HistoryScreen(
                            viewModel = viewModel,
                            onWorkoutClick = { openSession(navController, "workout", it) },
                            onCardioClick = { openSession(navController, "cardio", it) },
                            onLogClick = { navController.navigate(Routes.LOG) { launchSingleTop = true } },
                        )
                    }

                    composable(Routes.STATS) {
                        val viewModel: StatsViewModel = viewModel(
                            factory = StatsViewModel.Factory(
                                app.session.activityTotalsRepository, app.repository, app.cardioRepository, app.hydrationRepository,
                            ),
                        )
                        // Session rows go through OpenSessionHandler, the same handler home's
                        // recent items use.
                        StatsScreen(viewModel, onSessionClick = OpenSessionHandler(navController))
                    }

                    composable(Routes.FRIENDS) {
                        val viewModel: FriendsViewModel = viewModel(factory = FriendsViewModel.factory(app.session))
                        FriendsScreen(viewModel, onBack = { navController.popBackStack() })
                    }

                    composable(Routes.INBOX) {
                        val session = app.session
                        val viewModel: InboxViewModel = viewModel(
                            factory = InboxViewModel.Factory(
                                app.achievementRepository, app.goalRepository, app.settingsRepository, session.friendInboxEvents(),
                            ),
                        )
                        // The when is an expression over the event kind with no else branch, so
                        // every InboxEventKind needs a branch here for the code to compile.
                        InboxScreen(viewModel, onClose = { navController.popBackStack() }, onEventClick = { event ->
                            navController.navigate(
                                when (event.kind) {
                                    InboxEventKind.ACHIEVEMENT -> Routes.achievements()
                                    InboxEventKind.GOAL -> Routes.DAILY_GOALS
                                    InboxEventKind.FRIENDS -> Routes.FRIENDS
                                },
                            )
                        })
                    }

                    // highlight -1 means nothing highlighted; takeIf below turns it into null.
                    composable(
                        Routes.ACHIEVEMENTS,
                        arguments = listOf(navArgument("highlight") { type = NavType.LongType; defaultValue = -1L }),
                    ) { entry ->
                        val viewModel: AchievementsViewModel = viewModel(
                            factory = AchievementsViewModel.Factory(
                                app.achievementRepository, app.repository, app.cardioRepository, app.goalRepository,
                            ),
                        )
                        AchievementsScreen(
                            viewModel = viewModel,
                            onBack = { navController.popBackStack() },
                            onOpen = { navController.navigate(Routes.achievementDetail(it)) },
                            // A share card shows a session, one achievement or today (ShareKind), not the list.
                            onShare = null,
                            highlightId = entry.arguments?.getLong("highlight")?.takeIf { it >= 0L },
                        )
                    }

                    composable(Routes.ROUTE) {
                        RouteScreen(profile?.fullName.orEmpty(), profile?.photoJpeg, onBack = { navController.popBackStack() })
                    }

                    composable(Routes.LOCKER) {
                        LockerScreen(app.settingsRepository, profile?.fullName.orEmpty(), profile?.photoJpeg, onBack = { navController.popBackStack() })
                    }

                    // kind must be the name of a ShareKind constant, since valueOf throws on any
                    // other string; a missing bundle falls back to TODAY.
                    composable(
                        Routes.SHARE_CARD,
                        arguments = listOf(
                            navArgument("kind") { type = NavType.StringType },
                            navArgument("id") { type = NavType.LongType },
                        ),
                    ) { entry ->
                        val kind = ShareKind.valueOf(entry.arguments?.getString("kind") ?: ShareKind.TODAY.name)
                        // A missing bundle falls back to id 0.
                        val id = entry.arguments?.getLong("id") ?: 0L
                        val viewModel: SharePreviewViewModel = viewModel(factory = SharePreviewViewModel.Factory(app, kind, id))
                        SharePreviewScreen(viewModel, onBack = { navController.popBackStack() })
                    }
                }
            }
        }

        // The pending version code becomes its release note, and if forVersion returns null no
        // sheet shows; dismissing records the note as shown and then clears the pending value.
        pendingWhatsNew.value?.let(ReleaseNotes::forVersion)?.let { note ->
            WhatsNewSheet(note, onDismiss = {
                app.whatsNew.markShown()
                pendingWhatsNew.value = null
            })
        }

        // The banner shows the front of the queue, and more counts the rest; three queued gives
        // the first plus more = 2, and an empty queue gives more = 0, not -1.
        val banner = celebrations.firstOrNull()
        // Opening removes the banner through bannerDone and opens the full dialog for the same
        // achievement; dismissing only removes it.
        AchievementBanner(
            achievement = banner,
            more = (celebrations.size - 1).coerceAtLeast(0),
            onOpen = { a ->
                bannerDone(celebrations, bannersShown, navScope, app, a)
                fullCelebration.value = a
            },
            onDismiss = BannerDoneHandler(celebrations, bannersShown, navScope, app),
        )
        // View closes the dialog before opening the achievement's detail; Close only closes it.
        fullCelebration.value?.let { a ->
            AchievementCelebrationDialog(
                achievement = a,
                onView = {
                    fullCelebration.value = null
                    navController.navigate(Routes.achievementDetail(a.id))
                },
                onClose = { fullCelebration.value = null },
            )
        }

        // Only the first unseen result gets a banner; with none, or with no uid, the text is
        // empty.
        val result = unseenResults.firstOrNull()
        ResultBanner(
            result = result,
            text = if (result != null && uid != null) ResultText.banner(result, uid) else "",
            // Opening the banner marks it seen and shows the friends page.
            onOpen = {
                navScope.launch { markFriendsSeen(app.signedInSession(), unseenResults.map { it.periodId }) }
                navController.navigate(Routes.FRIENDS) { launchSingleTop = true }
            },
            onDismiss = { navScope.launch { markFriendsSeen(app.signedInSession(), unseenResults.map { it.periodId }) } },
        )

        // Once per run, on home: a stored height that looks mistyped gets the quick height check.
        if (uid != null && started.value) {
            // Composed whenever someone is signed in after the splash, but only enabled on home;
            // the value it returns feeds the tip blocker through heightFixShown.
            heightFixShown.value = HeightFixHost(app.session.userProfileRepository, app.settingsRepository, enabled = route == Routes.HOME)
        }

        // Once the backfill has credited past activity: the level it reached, until dismissed.
        if (levelStatus.progress.backfillDone && !levelStatus.progress.backfillIntroSeen) {
            // Shows once the backfill has run and until its intro is marked seen; with no level
            // repository the dismissal records nothing and the sheet stays.
            BackfillIntroSheet(
                status = levelStatus,
                onHowXp = { showHowXp.value = true },
                onDismiss = { navScope.launch { backfillIntroSeen(levelRepo) } },
            )
        }
        // Opened only from the backfill intro's onHowXp.
        if (showHowXp.value) HowXpWorksSheet(onDismiss = { showHowXp.value = false })

        levelUp.value?.let { moment ->
            // Recorded as celebrated before it closes, so it shows once.
            val done: () -> Unit = { navScope.launch { celebrateLevel(levelRepo, moment.to); levelUp.value = null } }
            // from is the last level celebrated and to the level reached, so several levels gained
            // while away show as one jump.
            LevelUpCelebration(
                status = levelStatus,
                from = moment.from,
                to = moment.to,
                collected = moment.collected,
                name = profile?.fullName.orEmpty(),
                photoJpeg = profile?.photoJpeg,
                // Something collected opens the locker, else the route.
                onRewards = {
                    done()
                    navController.navigate(if (RewardCatalog.collectedLine(moment.collected) != null) Routes.LOCKER else Routes.ROUTE)
                },
                onClose = done,
            )
        }
    }
}

/**
 * Where a signed-in account starts: the restore screen until its data is back, then home once it
 * has a profile, else the intro (first time) or the profile setup.
 */
internal suspend fun signedInStartRoute(app: FitnessApplication): String {
    // The session is read on the IO dispatcher.
    val session = withContext(Dispatchers.IO) { app.session }
    // StartScreens.signedIn picks the screen from three inputs: whether a restore is needed,
    // whether a profile exists and whether the intro was seen.
    val start = StartScreens.signedIn(
        needsRestore = session.sync.needsRestoreScreen(),
        hasProfile = session.userProfileRepository.hasProfile(),
        introSeen = app.firstRun.introSeen,
    )
    // A when expression over StartScreen with no else branch, so each StartScreen value must map
    // to a route for this to compile.
    return when (start) {
        StartScreen.RESTORE -> Routes.RESTORE
        StartScreen.HOME -> Routes.HOME
        StartScreen.INTRO -> Routes.INTRO
        StartScreen.PROFILE_SETUP -> Routes.PROFILE_SETUP
    }
}

/** The daily goals screens' ViewModel, over the signed-in account's repositories. */
@Composable
private fun dailyGoalsViewModel(app: FitnessApplication): DailyGoalsViewModel = viewModel(
    factory = DailyGoalsViewModel.Factory(
        app.goalRepository, app.repository, app.cardioRepository, app.hydrationRepository,
        app.userProfileRepository, app.dailyStepsRepository, app.session.activityTotalsRepository, app.waterGoalRepository,
    ),
)

/** Opens a saved session: a strength workout's detail, or a cardio session's summary. */
internal fun openSession(navController: NavHostController, type: String, id: Long) {
    // Only the exact string "workout" opens the strength detail; any other type, "cardio"
    // included, opens the cardio summary.
    val route = if (type == "workout") Routes.sessionDetail(id) else Routes.cardioSessionSummary(id)
    navController.navigate(route)
}

/** The unlocks still owed a celebration for the signed-in account. */
internal suspend fun owedCelebrations(app: FitnessApplication): List<Achievement> =
    app.signedInSession()?.achievementRepository?.owedCelebrations().orEmpty()

/** Queues an unlock for the banner, once, unless its full celebration is already open. */
internal fun queueCelebration(
    celebrations: SnapshotStateList<Achievement>,
    fullCelebration: MutableState<Achievement?>,
    achievement: Achievement,
) {
    // Skipped when the dialog already shows this achievement or the queue already holds its id;
    // for example, queueing id 5 twice leaves a single entry.
    if (fullCelebration.value?.id == achievement.id || celebrations.any { it.id == achievement.id }) return
    celebrations += achievement
}

/** A banner is done (shown, opened or dismissed): it leaves the queue and its unlock counts as seen. */
internal fun bannerDone(
    celebrations: SnapshotStateList<Achievement>,
    bannersShown: MutableIntState,
    navScope: CoroutineScope,
    app: FitnessApplication,
    achievement: Achievement,
) {
    // removeAll returns false when the id is not queued, so a second done call for the same banner
    // neither counts it again nor marks it seen again.
    if (!celebrations.removeAll { it.id == achievement.id }) return
    // Counted only after a real removal.
    bannersShown.intValue += 1
    // Marked seen in the background for the signed-in session; with no session nothing is
    // recorded.
    navScope.launch { app.signedInSession()?.achievementRepository?.markSeen(achievement.id) }
}

/**
 * One bottom bar entry: the route it opens, plus its label and icon.
 */
private data class BottomNavItem(val route: String, val label: String, val icon: ImageVector)

/**
 * Picks the first route after splash: sign-in when there is no user, else the signed-in start
 * route.
 */
private suspend fun navigateToStart(
    app: FitnessApplication,
    navController: NavHostController,
    pendingWhatsNew: MutableState<Int?>,
) {
    /**
     * The literal "sign_in" and "home" strings are compared and navigated here instead of the
     * Routes constants, so they must match the declared route names.
     */
    val next = if (app.authRepository.currentUser == null) "sign_in" else signedInStartRoute(app)
    // Decide whether to show "What's new" for this launch, telling it whether the launch
    // lands on the home screen.
    val note = app.whatsNew.onLaunch(next == "home")
    /**
     * A null note leaves the pending version null, so no sheet opens.
     */
    pendingWhatsNew.value = note?.versionCode
    navController.navigate(next) {
        // Splash is removed from the back stack, so Back cannot return to it.
        popUpTo("splash") { inclusive = true }
    }
}

/**
 * The level-up owed a celebration: from the last level celebrated to the level now, with the
 * milestones collected on the way and not celebrated yet.
 */
private fun levelUpMoment(status: LevelStatus): LevelUpMoment? =
    status.pendingCelebration?.let { LevelUpMoment(status.progress.lastCelebratedLevel, it, status.uncelebrated) }

/** Level-up celebration shown: record it as celebrated in the level repository. */
private suspend fun celebrateLevel(levelRepo: LevelRepository?, level: Int) {
    // With a null repository the call is skipped and nothing is recorded.
    levelRepo?.celebrated(level)
}

/** Mark the level intro as seen. */
private suspend fun backfillIntroSeen(levelRepo: LevelRepository?) {
    // A null repository skips the call, so the intro stays unmarked.
    levelRepo?.backfillIntroSeen()
}

/** Mark the given friend results as seen. */
private suspend fun markFriendsSeen(session: UserSession?, ids: List<String>) {
    // Any null link (session, db or dao) skips the update silently.
    session?.db?.friendResultDao()?.markSeen(ids)
}

/**
 * Shows each emitted text as a toast with a haptic tick, but only while the current route is
 * the home screen or the friends screen; on any other route the text is dropped.
 */
private class RouteToastCollector(
    private val app: FitnessApplication,
    private val view: View,
    private val routeNow: State<String>,
) : FlowCollector<String> {
    /**
     * Called for every text the overtakes flow emits while the effect that launched the collector
     * is active.
     */
    override suspend fun emit(text: String) {
        // The route is read at emit time, so text arriving on another screen is dropped, not
        // queued for later.
        if (routeNow.value !in setOf("home", "friends")) return
        // Uses the application as the toast's context, not an activity.
        Toast.makeText(app, text, Toast.LENGTH_SHORT).show()
        // The haptic tick fires only for texts that passed the route check.
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
}

/**
 * Confirms that a workout was saved.
 */
private suspend fun showWorkoutSavedSnackbar(state: SnackbarHostState) {
    // The noun comes from ActivityNames.of rather than a fixed word.
    state.showSnackbar("${ActivityNames.of("workout")} saved")
}

/**
 * Confirms that a workout was updated.
 */
private suspend fun showWorkoutUpdatedSnackbar(state: SnackbarHostState) {
    // showSnackbar suspends until the snackbar is dismissed or its action taken.
    state.showSnackbar("Workout updated")
}

/**
 * Opens the strength workout screen, carrying an optional template id.
 */
private fun navigateToStrengthWorkout(navController: NavHostController, templateId: Long?) {
    // popUpTo must name the route pattern as declared, placeholders included, not the filled-in
    // route.
    navController.navigate(Routes.strengthWorkout(templateId)) {
        // Drop the new-session screen from the back stack.
        popUpTo("new_session?type={type}&templateId={templateId}") {
            // Inclusive, so the new-session entry itself is popped, not only what was above it.
            inclusive = true
        }
    }
}
