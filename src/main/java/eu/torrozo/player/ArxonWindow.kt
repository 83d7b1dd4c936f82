/*
 * Builds the single application window and keeps it in step with AppModel. The four screens sit as
 * cards in one panel, and every model change runs refresh(), which updates the title, offers the
 * incoming-favourites dialog, refreshes the current screen's panel and switches cards when the
 * screen changed. open() runs on the Swing thread and wires the listeners before it starts the
 * model. A global key dispatcher adds shortcuts on the main screen, and restart() ends through
 * quit(), which saves the window bounds before exiting.
 */
package eu.torrozo.player

import eu.torrozo.player.core.Store
import eu.torrozo.player.ui.ExpiredPanel
import eu.torrozo.player.ui.FavIncomingDialog
import eu.torrozo.player.ui.GradientPanel
import eu.torrozo.player.ui.GuideGrid
import eu.torrozo.player.ui.MainPanel
import eu.torrozo.player.ui.MessageGlass
import eu.torrozo.player.ui.PairingPanel
import eu.torrozo.player.ui.Pin
import eu.torrozo.player.ui.SettingsDialog
import eu.torrozo.player.ui.SplashPanel
import eu.torrozo.player.ui.Tab

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Dimension
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File

import javax.imageio.ImageIO
import javax.swing.JFrame
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.text.JTextComponent

import kotlin.system.exitProcess

class ArxonWindow {
    private val model = AppModel()
    private val frame = JFrame("Arxon Player")
    private val cards = CardLayout()
    private val root = GradientPanel().apply { layout = cards }

    private val splash = SplashPanel(model)
    private val pairing = PairingPanel(model)
    private val expired = ExpiredPanel(model)
    private val main = MainPanel(model, frame, ::openSettings, ::restart, ::quit)
    private val glass = MessageGlass()
    /**
     * Built on first use; the lambda it receives calls quit().
     */
    private val updater by lazy { Updater(frame, model) { quit() } }

    /**
     * Screen whose card was last shown; it is null until the first refresh, so that first call
     * always switches the card.
     */
    private var shown: Screen? = null
    private var favDialogOpen = false   // dialóg s prichádzajúcimi obľúbenými je práve otvorený

    fun open() {
        // zatvorenie okna rieši quit()
        frame.defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE

        // Icon loading is best-effort: sizes without a resource are dropped by mapNotNull, and a
        // read error leaves the icons unset.
        runCatching {
            frame.iconImages = listOf(16, 32, 48, 256).mapNotNull { sz ->
                javaClass.getResource("/icon-$sz.png")?.let { ImageIO.read(it) }
            }
        }

        // Card names are the enum names, which is what refresh() passes to cards.show.
        root.add(splash, Screen.SPLASH.name)
        root.add(pairing, Screen.PAIRING.name)
        root.add(main, Screen.MAIN.name)
        root.add(expired, Screen.EXPIRED.name)

        frame.contentPane.layout = BorderLayout()
        frame.contentPane.add(root, BorderLayout.CENTER)
        frame.glassPane = glass

        frame.minimumSize = Dimension(1100, 680)
        restoreBounds()
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) = quit()
        })

        installKeys()
        // The listener is registered before the model starts, so the state changes caused by
        // start() reach refresh().
        model.onChange { refresh() }
        frame.isVisible = true

        main.initPlayer()   // okno je už viditeľné
        // A path in ARXON_DEMO that points to an existing file starts demo mode; a missing
        // variable or a non-file path falls back to the normal start.
        val demo = System.getenv("ARXON_DEMO")?.let(::File)?.takeIf { it.isFile }
        if (demo != null) model.startDemo(demo) else model.start()
        // auto-update: chvíľu po štarte
        if (demo == null || System.getenv("ARXON_PORTAL") != null)
            // One update check, 8 s after start, in normal mode; in demo mode it runs only when
            // ARXON_PORTAL is set.
            Timer(8000) { updater.check() }.apply { isRepeats = false; start() }
        // Shows the model's current screen right away, without waiting for a change event.
        refresh()
    }

    private fun refresh() {
        // A playlist named "Home" gives "Arxon Player – Home"; with no playlist only the base
        // title remains.
        frame.title = "Arxon Player" + (model.playlist?.let { " – ${it.name}" } ?: "")

        // prichádzajúce obľúbené: ponúkni dialóg, ak je hlavná obrazovka a žiaden ešte nie je otvorený
        if (model.favIncoming != null && model.screen == Screen.MAIN && !favDialogOpen) {
            // The flag is set before the deferred call, so refreshes that arrive in the meantime
            // don't queue a second dialog; it is cleared once setVisible returns.
            favDialogOpen = true
            SwingUtilities.invokeLater {
                if (main.fullScreen) main.setFull(false)
                FavIncomingDialog(frame, model).apply { isVisible = true }
                favDialogOpen = false
            }
        }

        when (model.screen) {
            Screen.SPLASH -> splash.refresh()
            Screen.PAIRING -> pairing.refresh()
            Screen.EXPIRED -> expired.refresh()
            Screen.MAIN -> main.refresh()
        }
        // Cards switch only when the screen changes; leaving MAIN stops the player so nothing
        // keeps playing behind another screen.
        if (shown != model.screen) {
            if (model.screen != Screen.MAIN) main.stopPlayer()
            cards.show(root, model.screen.name)
            shown = model.screen
        }
    }

    /**
     * Full screen is left first; the dialog opens only if Pin.ask runs its callback.
     */
    private fun openSettings() {
        if (main.fullScreen) main.setFull(false)
        Pin.ask(frame, model) {
            SettingsDialog(frame, model, VERSION, onRestart = ::restart,
                onCheckUpdates = { updater.check(userInitiated = true) }).apply { isVisible = true }
        }
    }

    /**
     * Skratky, funkčné v celom okne.
     */
    private fun installKeys() {
        // The dispatcher sees keys before the focused component: true consumes the key and false
        // passes it on. Keys act only on press, on the main screen and while this window is
        // active.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher { e ->
            if (e.id != KeyEvent.KEY_PRESSED
                || model.screen != Screen.MAIN || !frame.isActive
            ) return@addKeyEventDispatcher false
            // píše do poľa (hľadanie, názov zoznamu…) → písmenkové skratky a ESC-späť vynechaj
            val typing = KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .focusOwner is JTextComponent
            // In the TV guide, PgUp/PgDn page its rows instead of zapping.
            val inGuide = SwingUtilities.getAncestorOfClass(GuideGrid::class.java,
                KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner) != null
            // Channel stepping applies only on the live tab, outside VOD mode and outside the
            // guide.
            val live = main.tab == Tab.LIVE && !main.vodMode && !inGuide
            // The first matching branch wins, so VOD list keys come first, and ESC leaves full
            // screen before it goes back within a tab.
            when {
                // filmy a epizódy: klávesy najprv dostane zoznam
                main.vodMode && !typing && main.vodKey(e.keyCode) -> true
                e.keyCode == KeyEvent.VK_ESCAPE && main.fullScreen -> { main.setFull(false); true }
                e.keyCode == KeyEvent.VK_ESCAPE && !typing && main.backInTab() -> true
                e.keyCode == KeyEvent.VK_F11 -> { main.toggleFullScreen(); true }
                e.keyCode == KeyEvent.VK_F && !typing -> { main.toggleFullScreen(); true }
                e.keyCode == KeyEvent.VK_M && !typing -> { main.toggleMute(); true }
                live && e.keyCode == KeyEvent.VK_PAGE_UP -> { main.step(-1); true }
                live && e.keyCode == KeyEvent.VK_PAGE_DOWN -> { main.step(1); true }
                // Up and Down step channels only in full screen; otherwise they stay with the
                // focused component.
                live && main.fullScreen && e.keyCode == KeyEvent.VK_UP -> { main.step(-1); true }
                live && main.fullScreen && e.keyCode == KeyEvent.VK_DOWN -> { main.step(1); true }
                else -> false
            }
        }
    }

    /**
     * Playback stops and the canvas is hidden before the message appears on the glass pane; after
     * 1.5 s a new process starts and this one exits.
     */
    private fun restart() {
        main.stopPlayer()
        main.canvas.isVisible = false
        glass.show(model.t.restarting)
        Timer(1500) {
            relaunch()
            quit()
        }.apply { isRepeats = false; start() }
    }

    private fun relaunch() {   // spustí ten istý príkaz s rovnakými argumentmi
        runCatching {
            val info = ProcessHandle.current().info()
            // With no known command, it returns without relaunching; launch errors are printed,
            // and quit() runs in either case.
            val cmd = info.command().orElse(null) ?: return
            val args = info.arguments().orElse(emptyArray())
            ProcessBuilder(listOf(cmd) + args).inheritIO().start()
        }.onFailure { it.printStackTrace() }
    }

    private fun quit() {
        // The bounds are saved while the frame still exists; errors from releasing the player are
        // ignored so dispose and exit still happen.
        saveBounds()
        model.presenceOff()
        runCatching { main.release() }
        frame.dispose()
        exitProcess(0)
    }

    private fun restoreBounds() {
        // The stored form is "x,y,width,height,maximized"; non-numbers are dropped, so anything
        // but five integers falls back to 1440×860 centred. For example, "100,50,1200,800,1"
        // restores that rectangle and maximizes.
        val parts = Store.get("window")?.split(',')?.mapNotNull { it.toIntOrNull() }
        if (parts != null && parts.size == 5) {
            frame.setBounds(parts[0], parts[1], parts[2], parts[3])
            if (parts[4] == 1) frame.extendedState = JFrame.MAXIMIZED_BOTH
        } else {
            frame.size = Dimension(1440, 860)
            frame.setLocationRelativeTo(null)
        }
    }

    private fun saveBounds() {
        val maximized = frame.extendedState and JFrame.MAXIMIZED_BOTH != 0
        if (main.fullScreen) return   // nikdy nezapisuj umelý fullscreen ako okno
        val b = frame.bounds
        // Written in the five-field form that restoreBounds() reads.
        Store.put("window", "${b.x},${b.y},${b.width},${b.height},${if (maximized) 1 else 0}")
    }
}
