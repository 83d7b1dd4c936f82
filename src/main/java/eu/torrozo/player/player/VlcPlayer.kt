package eu.torrozo.player.player

import java.awt.Canvas
import java.awt.Window
import java.io.File
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

/**
 * Obaľuje vlcj prehrávač vložený do [Canvas]: živé streamy s automatickým
 * pripájaním znova a VOD súbory.
 */
class VlcPlayer(private val canvas: Canvas, window: Window) {

    companion object {
        private const val MAX_ATTEMPTS = 3
        private const val ADAPTIVE_STEP_MS = 1000
        private const val ADAPTIVE_MAX_MS = 4000
        private const val ADAPTIVE_DECAY_MS = 900_000L
        private const val ADAPTIVE_DECAY_STEP_MS = 500

        /** Nájde priečinok s libvlc.dll — dev (vlc/) aj zbalená appka (<inštalácia>/vlc/). */
        fun bundledVlcDir(): File? {
            val candidates = mutableListOf<File>()
            runCatching {
                // Turning the code source into a file can fail; runCatching then leaves only the
                // working-directory candidate. When both exist, the packaged directory wins
                // because it is checked first.
                val jar = File(VlcPlayer::class.java.protectionDomain.codeSource.location.toURI())
                candidates += File(jar.parentFile, "vlc") // zbalená appka: <instalácia>/vlc
            }
            candidates += File("vlc")                      // spustenie z koreňa projektu
            return candidates.firstOrNull { File(it, "libvlc.dll").isFile }
        }
    }

    /** Hlási zmenu stavu prehrávania a číslo pokusu. */
    var onState: (PlayState, attempt: Int) -> Unit = { _, _ -> }
    private val factory: MediaPlayerFactory
    private val mp: EmbeddedMediaPlayer
    private val watchdogTimer: javax.swing.Timer

    var userAgent: String = "VLC/3.0.20 LibVLC/3.0.20"

    /** Základná rezerva v ms, ktorú dáva zo seba používateľ. */
    var cachingMs: Int = 1500

    /**
     * Dynamická rezerva navrchu: po výpadku živého prenosu stúpne
     * a postupne klesá, keď je prehrávanie dlho plynulé.
     */
    var adaptiveExtraMs: Int = 0
        set(value) { field = value.coerceIn(0, ADAPTIVE_MAX_MS) }

    /** Po zmene dynamickej rezervy. */
    var onAdaptiveChange: (Int) -> Unit = {}

    /** Efektívna rezerva živého prenosu (používateľová + dynamická). */
    val liveCachingMs: Int get() = cachingMs + adaptiveExtraMs

    /** Od kedy hrá plynulo; obnovuje sa pri spustení a pri každom pripojení znova. */
    private var smoothSince = 0L

    fun play(streamUrl: String) {
        url = streamUrl
        vod = false
        startMs = 0
        attempt = 0
        smoothSince = System.currentTimeMillis()
        start()
    }

    /** Obľúbené jazyky zvuku v poradí priority (napr. ["eng", "ell"]) — prvý dostupný sa vezme. */
    var audioLanguages: List<String> = emptyList()

    /** true = prehrávaný je VOD súbor (niet auto-reconnectu, lebo VOD je konečné). */
    var vod: Boolean = false
        private set

    /** Volá sa po dohraní VOD. */
    var onFinished: () -> Unit = {}

    fun playVod(streamUrl: String, fromMs: Long = 0) {
        url = streamUrl
        vod = true
        startMs = fromMs
        attempt = 0
        start()
    }

    /** Url ktoré sa práve hrá — slúži watchdogu na rozhodnutie, či má znova pripájať. */
    private var url: String? = null
    private var attempt = 0

    /** Kedy naposledy VLC prišlo čokoľvek život-znakové (init, bufferovanie, snímky). */
    private var lastProgress = 0L
    /** Či aktuálny stream už raz dodal aspoň jeden skladaný rámec. */
    private var gotPicture = false

    /** Zvyšuje sa pri každom novom/zastavenom stream-e; rušia stare odložené úlohy. */
    @Volatile private var generation = 0

    /** Pozícia, od ktorej sa má VOD spustiť. */
    private var startMs = 0L

    /**
     * Play and stop run here one after another: the same player played and stopped on two threads
     * at once crashes libvlc.
     */
    private val calls = java.util.concurrent.Executors.newSingleThreadExecutor { r -> Thread(r, "vlc").apply { isDaemon = true } }

    /**
     * The library path has to be set before MediaPlayerFactory is built, since the factory loads
     * libvlc.
     */
    init {
        // Pribalené VLC dáme na začiatok jna.library.path.
        bundledVlcDir()?.let { dir ->
            System.getProperty("jna.library.path")?.takeIf(String::isNotBlank)?.let { prior ->
                System.setProperty("jna.library.path", dir.path + File.pathSeparator + prior)
            } ?: System.setProperty("jna.library.path", dir.path)
        }
        factory = MediaPlayerFactory(
            "--no-video-title-show",
            "--no-snapshot-preview",
            "--network-caching=$cachingMs",
            "--http-reconnect",
            "--audio-time-stretch",   // zrýchlenie plynulé bez skoku tónu
            "--no-osd",               // vlastné OSD VLC vypnuté
            "--quiet",                // potlačí výpis VLC
        )
        mp = factory.mediaPlayers().newEmbeddedMediaPlayer()
        mp.videoSurface().set(factory.videoSurfaces().newVideoSurface(canvas))
        // With VLC's own input handling off, mouse and key events on the video area stay with the
        // Java canvas.
        mp.input().enableMouseInputHandling(false)
        mp.input().enableKeyInputHandling(false)
        mp.fullScreen().strategy(uk.co.caprica.vlcj.player.embedded.fullscreen.windows.Win32FullScreenStrategy(window))

        mp.events().addMediaPlayerEventListener(object : uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter() {
            override fun opening(mediaPlayer: uk.co.caprica.vlcj.player.base.MediaPlayer) { progress() }
            override fun buffering(mediaPlayer: uk.co.caprica.vlcj.player.base.MediaPlayer, newCache: Float) { progress() }
            override fun timeChanged(mediaPlayer: uk.co.caprica.vlcj.player.base.MediaPlayer, newTime: Long) {
                progress()
                // Až prvý posun času dokazuje, že sa stream naozaj prehráva.
                if (!gotPicture) { gotPicture = true; ui { attempt = 0; onState(PlayState.PLAYING, 0) } }
            }
            override fun playing(mediaPlayer: uk.co.caprica.vlcj.player.base.MediaPlayer) { progress() }
            override fun videoOutput(mediaPlayer: uk.co.caprica.vlcj.player.base.MediaPlayer, newCount: Int) { if (newCount > 0) progress() }
            // For VOD, the url check lets finished or error report only once; clearing url also
            // stops the watchdog and any reconnect. For live streams, both events count as a
            // reconnect attempt.
            override fun finished(mediaPlayer: uk.co.caprica.vlcj.player.base.MediaPlayer) =
                    ui { if (vod) { if (url != null) { url = null; onState(PlayState.IDLE, 0); onFinished() } } else reconnect("koniec streamu") }
            override fun error(mediaPlayer: uk.co.caprica.vlcj.player.base.MediaPlayer) =
                    ui { if (vod) { if (url != null) { url = null; onState(PlayState.ERROR, 0) } } else reconnect("chyba") }
        })

        // Strážnik: každú sekundu skontroluje, či stream žije.
        watchdogTimer = javax.swing.Timer(1_000) { watchdog() }.apply { isRepeats = true; start() }
    }

    private fun progress() { lastProgress = System.currentTimeMillis() }

    /** Udalosti VLC chodia z vlastných vlákien vlcj — presunieme ich na EDT. */
    private fun ui(block: () -> Unit) = javax.swing.SwingUtilities.invokeLater(block)

    private fun watchdog() {
        if (url == null) return
        if (vod) return // VOD je konečné — niet čo resuscitovať
        val now = System.currentTimeMillis()
        val idle = now - lastProgress

        // Bez prvej snímky čakáme dlhšie (20 s).
        if (idle > 20_000) { reconnect("bez dat ${idle / 1000} s"); return }

        // Prehrával a potom stuhol: kratší limit (10 s).
        if (gotPicture && idle > 10_000) { reconnect("bez dat ${idle / 1000} s"); return }

        // Plynulo beží dlho → rezerva sa pomaly uberá, nech zbytočne nerastie
        // oneskorenie. Pridáva sa vždy len po výpadku.
        if (gotPicture && adaptiveExtraMs > 0 && now - smoothSince > ADAPTIVE_DECAY_MS) {
            // This removes 500 ms for each 15 minutes (900_000 ms) of smooth play, so a full 4000
            // ms extra takes 8 steps, or two hours, to reach zero.
            adaptiveExtraMs -= ADAPTIVE_DECAY_STEP_MS
            smoothSince = now   // ďalší krok znova až po ďalších 15 minútach
            onAdaptiveChange(adaptiveExtraMs)
        }
    }

    /** Spustí ďalší pokus; po MAX_ATTEMPTS hlási OFFLINE a zastaví. */
    private fun reconnect(reason: String) {
        if (url == null) return
        // attempt returns to 0 only in play, playVod and on the first time change. So three failed
        // reconnects in a row without any playback end in OFFLINE, and the cleared url stops the
        // watchdog.
        if (attempt >= MAX_ATTEMPTS) {
            onState(PlayState.OFFLINE, 0)
            stopInternal()
            return
        }
        // Výpadok živého prenosu po tom, čo už hral obraz: pridáme rezervu.
        if (!vod && gotPicture && adaptiveExtraMs < ADAPTIVE_MAX_MS) {
            // Each outage adds 1000 ms, so the 4000 ms cap is reached after four outages. The
            // setter clamps as well.
            adaptiveExtraMs += ADAPTIVE_STEP_MS
            System.err.println("Velmora: rezerva +$adaptiveExtraMs ms ($liveCachingMs ms)")
            onAdaptiveChange(adaptiveExtraMs)
        }
        // Every attempt restarts the smooth-play clock, so decay waits a full 15 minutes after any
        // outage.
        smoothSince = System.currentTimeMillis()
        attempt++
        System.err.println("Velmora: $reason - pripajam znova $attempt/$MAX_ATTEMPTS")
        start()
    }

    private fun start() {
        val u = url ?: return
        // Raising the generation cancels launches that are still waiting from earlier attempts.
        generation++
        gotPicture = false
        // Watchdog počíta od tohto okamihu.
        progress()
        onState(PlayState.BUFFERING, attempt)

        val options = buildList {
            add(":http-user-agent=$userAgent")
            // VOD always buffers at least 3000 ms. Live uses the user value plus the adaptive
            // extra, for example 1500 + 2000 = 3500 ms.
            add(":network-caching=${if (vod) maxOf(cachingMs, 3000) else liveCachingMs}")
            add(":http-reconnect")
            if (audioLanguages.isNotEmpty()) add(":audio-language=${audioLanguages.joinToString(",")}")
            // start-time takes whole seconds, so fromMs 90_500 starts at 90 s and the 500 ms are
            // dropped.
            if (vod && startMs > 0) add(":start-time=${startMs / 1000}")
        }.toTypedArray()

        // Prehrávanie spúšťame na samostatnom vlákne; zastarané pokusy preskočí generácia.
        val token = generation
        calls.execute {
            if (token != generation) return@execute
            runCatching { mp.media().play(u, *options) }
        }
    }

    fun stop() {
        url = null
        stopInternal()
        onState(PlayState.IDLE, 0)
    }

    /** Zastaví prehrávanie bez hlásenia stavu; zvýšením generácie zruší čakajúce spustenia. */
    private fun stopInternal() {
        url = null
        // Raising the generation cancels any queued play. The stop runs on the player's own thread,
        // so the caller does not wait on libvlc.
        generation++
        calls.execute { runCatching { mp.controls().stop() } }
    }

    // ---- VOD ovládanie ----

    /** Aktuálna pozícia v ms (0 pri chybe). */
    val timeMs: Long get() = runCatching { mp.status().time() }.getOrDefault(0L).coerceAtLeast(0L)

    /** Dĺžka v ms (0 ak neznáma — napr. živý stream). */
    val lengthMs: Long get() = runCatching { mp.status().length() }.getOrDefault(0L).coerceAtLeast(0L)

    /** Či je práve niečo prehrávané. */
    val isPlaying: Boolean get() = runCatching { mp.status().isPlaying }.getOrDefault(false)

    /** Či je stream prehľadávateľný (VOD áno, živý nie). */
    val seekable: Boolean get() = runCatching { mp.status().isSeekable }.getOrDefault(false)

    /**
     * Seeking and pausing refresh lastProgress, so the idle time counts from this action.
     */
    fun seekTo(ms: Long) { runCatching { mp.controls().setTime(ms.coerceAtLeast(0)) }; progress() }

    /** Pozastaviť/pokračovať. */
    fun togglePause() { runCatching { mp.controls().pause() }; progress() }

    /** Hlasitosť 0–200 (100 = bez zosilnenia). */
    var volume: Int
        get() = runCatching { mp.audio().volume() }.getOrDefault(100)
        set(value) { runCatching { mp.audio().setVolume(value.coerceIn(0, 200)) } }

    /** Prepne stlmenie. Vráti nový stav. */
    fun toggleMute(): Boolean {
        // If either call throws, this reports false, meaning not muted.
        return runCatching {
            mp.audio().mute()
            mp.audio().isMute
        }.getOrDefault(false)
    }

    fun setFullScreen(on: Boolean): Result<Unit> = runCatching { mp.fullScreen().set(on) }

    /** Krátky text nad videom (VLC vlastné OSD zostáva vypnuté). */
    fun osd(text: String) {
        runCatching {
            mp.marquee().apply {
                setText(text)
                setSize(36)
                setColour(0xFFFFFF)
                setOpacity(230)
                setPosition(uk.co.caprica.vlcj.player.base.MarqueePosition.TOP_LEFT)
                setTimeout(3000)
                enable(true)
            }
        }
    }

    fun release() {
        url = null
        watchdogTimer.stop()
        runCatching { mp.controls().stop() }
        runCatching { mp.release() }
        runCatching { factory.release() }
    }
}
