/*
 * Entry point: installs a crash logger and sets Java2D properties, then on the Swing thread
 * applies the cross-platform look and theme and opens the window.
 */
package eu.torrozo.player

import eu.torrozo.player.core.Store
import eu.torrozo.player.ui.Theme

import java.io.File
import java.util.Date

import javax.swing.JPopupMenu
import javax.swing.SwingUtilities
import javax.swing.ToolTipManager
import javax.swing.UIManager

const val VERSION = "1.7.1"

/**
 * "1.7.1" gives 1·10000 + 7·100 + 1 = 10701; non-numeric parts count as 0, and the destructuring
 * needs at least three parts.
 */
val VERSION_CODE =
    VERSION.split('.').map { it.toIntOrNull() ?: 0 }.let { (a, b, c) -> a * 10_000 + b * 100 + c }

fun main() {

    // nezachytené výnimky zapíš do crash.txt
    Thread.setDefaultUncaughtExceptionHandler { thr, ex ->
        runCatching {
            // Each crash appends a header with time, version and thread name, followed by the
            // stack trace; a failed write is ignored.
            File(Store.dir, "crash.txt")
                .appendText("=== ${Date()}  verzia $VERSION  vlakno ${thr.name}\n${ex.stackTraceToString()}\n")
        }
        ex.printStackTrace()
    }

    System.setProperty("sun.java2d.uiScale.enabled", "true")   // HiDPI
    System.setProperty("awt.useSystemAAFontSettings", "lcd")   // LCD antialiasing textu

    SwingUtilities.invokeLater {
        runCatching { UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName()) }
        Theme.install()
        // popupy a tooltipy ako samostatné (heavyweight) okná
        JPopupMenu.setDefaultLightWeightPopupEnabled(false)
        ToolTipManager.sharedInstance().isLightWeightPopupEnabled = false
        ArxonWindow().open()
    }
}
