package eu.torrozo.player

import eu.torrozo.player.core.AccountInfo
import eu.torrozo.player.core.CastApi
import eu.torrozo.player.core.CastCommand
import eu.torrozo.player.core.CastError
import eu.torrozo.player.core.CastException
import eu.torrozo.player.core.CastMedia
import eu.torrozo.player.core.CastTv
import eu.torrozo.player.core.CatalogItem
import eu.torrozo.player.core.Channel
import eu.torrozo.player.core.ChannelCache
import eu.torrozo.player.core.ChannelData
import eu.torrozo.player.core.ChannelIds
import eu.torrozo.player.core.ChannelRules
import eu.torrozo.player.core.Device
import eu.torrozo.player.core.Epg
import eu.torrozo.player.core.EpgFilter
import eu.torrozo.player.core.FavApplyResult
import eu.torrozo.player.core.FavIncoming
import eu.torrozo.player.core.FavItem
import eu.torrozo.player.core.FavShare
import eu.torrozo.player.core.Json
import eu.torrozo.player.core.Lang
import eu.torrozo.player.core.LicenseInfo
import eu.torrozo.player.core.ParentalPin
import eu.torrozo.player.core.Playlist
import eu.torrozo.player.core.Portal
import eu.torrozo.player.core.PortalException
import eu.torrozo.player.core.Programme
import eu.torrozo.player.core.Sources
import eu.torrozo.player.core.Store
import eu.torrozo.player.core.Strings
import eu.torrozo.player.core.XtreamVod
import eu.torrozo.player.core.isAdultName
import eu.torrozo.player.core.str

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import javax.swing.SwingUtilities

/**
 * Leading control character sets these apart from names without it.
 */
const val FAVORITES = "\u0001fav"
const val RECENT = "\u0001recent"
const val ALL = "\u0001all"

/**
 * Application state + coordination, kept free of widgets. The Swing UI is a
 * projection of this model: every mutation fires [changed], which the UI turns
 * into screen switches. Network work runs on a background executor; results are
 * marshalled back to the EDT with [ui].
 */
class AppModel {
    /**
     * Daemon threads so the five endless loops started in start() never keep the JVM alive. A
     * cached pool is used because each loop holds its thread for good.
     */
    private val io: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "arxon-io").apply { isDaemon = true } }
    private val listeners = mutableListOf<() -> Unit>()

    /**
     * An empty or unknown stored name makes valueOf throw, which falls back to the default
     * language.
     */
    var lang: Lang = runCatching { Lang.valueOf(Store.get("lang", "")) }.getOrDefault(Strings.defaultLang())
        set(l) { field = l; t = Strings(l); Store.put("lang", l.name); changed() }
    /**
     * Declared after [lang] so its initializer sees the loaded language; the lang setter keeps it
     * in step afterwards.
     */
    var t: Strings = Strings(lang); private set

    var screen: Screen = Screen.SPLASH; private set
    var status: String? = null; private set
    var playlists: List<Playlist> = emptyList(); private set
    var plIndex: Int = 0; private set
    val playlist get() = playlists.getOrNull(plIndex)

    var data: ChannelData? = null; private set
    var loadingChannels = false; private set
    var channelError: String? = null; private set
    var epg: Epg = Epg.EMPTY; private set
    var license: LicenseInfo? = null; private set
    var account: AccountInfo? = null; private set
    var portalMessage: String? = null; private set

    var favorites: List<String> = emptyList(); private set
    var recent: List<String> = emptyList(); private set

    /** Whether adult channels and groups are shown. Default false. */
    var showAdult: Boolean = Store.bool("showAdult", false)
        set(on) { field = on; Store.put("showAdult", on.toString()); changed() }

    private var loadToken = 0

    // Keep the provider guide apart from the community XMLTV feeds so the
    // community guide is only ever used to fill gaps (providerEpg wins on clashes).
    private var providerEpg: Epg = Epg.EMPTY
    private var backupEpg: Epg = Epg.EMPTY

    /** Per-playlist channel hide/lock rules. */
    var rules: ChannelRules = ChannelRules.EMPTY; private set

    /** A parent PIN was entered this run; locked content is revealed. */
    var unlocked: Boolean = false; private set
    val locksActive: Boolean get() = ParentalPin.isSet() && !unlocked

    /** A "send favorites" share waiting for you to accept it (Portal push or QR). */
    var favIncoming: FavIncoming? = null; private set

    /** Phones currently paired with this PC for TV casting. Polled by [castLoop]. */
    @Volatile var castPhones = 0; private set
    /** Phone name from the most recent "paired" cast command. */
    @Volatile var castPairedName: String? = null

    /** Bumped on every favourites change so the snapshot upload coalesces a
     *  burst of toggles into one request. */
    @Volatile private var favSnapToken = 0

    /** Where TV-cast commands land. */
    var onCast: ((CastCommand) -> Unit)? = null

    private var vodClient: XtreamVod? = null
    private var vodFor: Playlist? = null

    fun onChange(listener: () -> Unit) { listeners.add(listener) }
    /**
     * Safe to call from any thread: off the EDT the listeners are posted to it.
     */
    private fun changed() { if (SwingUtilities.isEventDispatchThread()) listeners.forEach { it() } else SwingUtilities.invokeLater { listeners.forEach { it() } } }

    /** Run [work] on the IO pool, then deliver its [Result] to [done] on the EDT. */
    fun <T> task(work: () -> T, done: (Result<T>) -> Unit) =
        io.execute {
            val r = runCatching(work)
            ui { done(r) }
        }

    /** Fire-and-forget background work — no result, errors are printed. */
    private fun bg(block: () -> Unit) = io.execute { runCatching(block).onFailure { it.printStackTrace() } }
    /** Marshal a UI mutation back to the EDT. */
    private fun ui(block: () -> Unit) = SwingUtilities.invokeLater(block)

    fun start() {
        // Unreadable or missing stored playlists start as an empty list, which leads to the
        // pairing flow.
        playlists = Store.getSecret("playlists")?.let { runCatching { Portal.parsePlaylists(Json.arr(it)) }.getOrNull() } ?: emptyList()
        // The upper bound is clamped to at least 0 because coerceIn(0, -1) throws on an empty
        // list. Any stored index then becomes 0.
        plIndex = Store.int("plIndex", 0).coerceIn(0, (playlists.size - 1).coerceAtLeast(0))
        license = Store.get("license")?.let { runCatching { Portal.parseLicense(Json.obj(it)) }.getOrNull() }?.let { checkedLocally(it) }

        if (playlists.isNotEmpty()) {
            loadPlaylistPrefs()
            screen = if (licenseBlocked) Screen.EXPIRED else Screen.MAIN
            if (screen == Screen.MAIN) loadChannels()
        } else status = t.connecting
        changed()

        bg { pollPortal() }
        bg { licenseLoop() }
        bg { presenceLoop() }
        bg { favLoop() }
        bg { castLoop() }
    }

    /**
     * Built-in demo: an M3U parsed straight from disk, with a matching XMLTV file
     * next to it when present, and no portal.
     */
    fun startDemo(m3u: File) {
        // Optional `ARXON_DEMO_XTREAM`: the playlist points at an Xtream server so the
        // account info is fetched from it.
        val xtream = System.getenv("ARXON_DEMO_XTREAM")
        val url = if (xtream != null) "$xtream/get.php?username=demo&password=demo&type=m3u_plus" else m3u.toURI().toString()
        playlists = listOf(Playlist(0, "M3U_URL", "Demo", url, "", ""))
        plIndex = 0
        loadPlaylistPrefs()
        screen = Screen.MAIN

        val parsed = FileInputStream(m3u).use { Sources.parseM3u(it) }
        data = if (xtream != null) {
            // Demo channels get their number as text and 3 catch-up days.
            parsed.copy(channels = parsed.channels.map { it.copy(streamId = it.number.toString(), archiveDays = 3) })
        } else parsed
        // Load the matching EPG against the parsed channels.
        val xmltv = File(m3u.path.removeSuffix(".m3u") + ".xml")
        // `data` was assigned just above; the filter keeps only programmes for the parsed
        // channels.
        if (xmltv.isFile) epg = FileInputStream(xmltv).use { Epg.parse(it, EpgFilter.of(data!!.channels)) }
        license = LicenseInfo(false, "2026-12-31", 81, true)
        changed()
        playlist?.let { pl -> if (xtream != null) task({ Sources.accountInfo(pl) }) { r -> account = r.getOrNull(); changed() } }
    }

    // ---- portal + license --------------------------------------------------

    // Poll every 5 s for the first 10 minutes, then every 15 s, until the portal
    // returns at least one playlist.
    private fun pollPortal() {
        val start = System.currentTimeMillis()
        while (true) {
            refreshPortalNow()
            // Results are applied on the EDT asynchronously, so a fresh list is usually seen on
            // the next pass, one sleep later.
            if (playlists.isNotEmpty()) return   // got a playlist — stop polling
            // 10 * 60_000 = 600_000 ms of 5 s polling, then 15 s.
            val burst = System.currentTimeMillis() - start < 10 * 60_000L
            Thread.sleep(if (burst) 5_000L else 15_000L)
        }
    }

    // Presence heartbeat: while this device is registered and has playlists, ping
    // the portal every 2 min (first tick 10 s after start). Errors are ignored.
    private fun presenceLoop() {
        Thread.sleep(10_000L)
        while (true) {
            if (Device.registered && playlists.isNotEmpty()) {
                runCatching { Portal.ping(Device.mac, Device.key, true) }
            }
            Thread.sleep(120_000L)
        }
    }

    /** Best-effort "going offline" ping, waiting at most 2 s for it. Failures are silent. */
    fun presenceOff() {
        if (!Device.registered) return
        // Daemon, so if the 2 s join times out the thread cannot hold up exit.
        val t = Thread { runCatching { Portal.ping(Device.mac, Device.key, false) } }
        t.isDaemon = true
        t.start()
        runCatching { t.join(2_000) }   // give it brief time without blocking shutdown
    }

    private fun licenseLoop() {
        while (true) {
            // Only check once the device is registered: every 6 h, otherwise look again in 15 s.
            if (Device.registered) refreshLicenseNow()
            // 6 * 3600_000 = 21_600_000 ms.
            Thread.sleep(if (Device.registered) 6 * 3600_000L else 15_000L)
        }
    }

    fun refreshPortal() = bg { refreshPortalNow() }
    private fun refreshPortalNow() {
        runCatching {
            // Register if not yet registered, then fetch playlists; a "not registered"
            // error triggers one re-registration and retry.
            if (!Device.registered) {
                Portal.register(Device.mac, Device.key)
                // Set only after register() returns, so a failed registration is retried on the
                // next poll.
                Device.registered = true
            }
            try {
                Portal.playlists(Device.mac, Device.key)
            } catch (e: PortalException) {
                // Only a failure whose message contains this marker triggers the single
                // re-register and retry. A second failure propagates to onFailure.
                if (e.message?.contains("zaregistrované", ignoreCase = true) == true) {
                    Portal.register(Device.mac, Device.key)
                    Portal.playlists(Device.mac, Device.key)
                } else throw e
            }
        }.let { r -> ui {
            // On success the new list is saved and shown. On failure the current playlists and
            // screen are kept unless there are none, in which case the pairing screen is shown.
            r.onSuccess { list ->
                Store.putSecret("playlists", Portal.toJson(list))
                // drop cache of playlists that are gone
                bg { ChannelCache.prune(list) }
                // Both flags must be taken before `playlists` is replaced on the next lines, since
                // they compare against the previous list.
                val changedList = list != playlists
                val wasEmpty = playlists.isEmpty()
                playlists = list
                plIndex = plIndex.coerceIn(0, (playlists.size - 1).coerceAtLeast(0))
                portalMessage = null; status = null
                // Branch order matters. With a list already loaded, a changed list does not reload
                // channels; only a list with nothing loaded is reloaded.
                when {
                    playlists.isEmpty() -> screen = Screen.PAIRING
                    licenseBlocked -> screen = Screen.EXPIRED
                    wasEmpty || screen != Screen.MAIN -> { screen = Screen.MAIN; loadPlaylistPrefs(); loadChannels() }
                    changedList && data == null -> loadChannels()
                }
                changed()
            }.onFailure { portalMessage = it.message ?: "Portál je nedostupný."; if (playlists.isEmpty()) { screen = Screen.PAIRING; status = null }; changed() }
        } }
    }

    fun checkLicense() = bg { refreshLicenseNow() }
    private fun refreshLicenseNow() {
        runCatching { Portal.license(Device.mac, Device.key) }.let { r -> ui {
            // On failure the cached license is rechecked against its date, so an offline device
            // still expires one day after `until`.
            r.onSuccess { Store.put("license", Portal.licenseToJson(it)); license = it }
             .onFailure { license = license?.let { l -> checkedLocally(l) } }
            if (licenseBlocked && screen == Screen.MAIN) screen = Screen.EXPIRED
            if (!licenseBlocked && screen == Screen.EXPIRED && playlists.isNotEmpty()) { screen = Screen.MAIN; if (data == null) loadChannels() }
            changed()
        } }
    }

    // A cached license stays valid for one day after its expiry date, then it
    // is treated as expired.
    private fun checkedLocally(l: LicenseInfo): LicenseInfo {
        val until = l.until
        if (l.lifetime || until == null) return l
        // An unparseable date leaves the license unchanged rather than blocking.
        val end = runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(until)?.time }.getOrNull()
            ?: return l
        // The date parses to 00:00 local time of the `until` day. Adding 86_400_000 ms means it
        // blocks from 00:00 of the following day, so the whole `until` day stays usable.
        return if (System.currentTimeMillis() > end + 86_400_000L) l.copy(daysLeft = 0, valid = false) else l
    }
    /** Blocks only when we KNOW it's expired; offline-with-no-cache stays usable. */
    val licenseBlocked: Boolean get() = license?.valid == false

    // ---- channels ----------------------------------------------------------

    fun loadChannels() {
        val pl = playlist ?: return
        // Every async step below checks this token on the EDT. Once a newer load or playlist
        // switch bumps [loadToken], results of this load are dropped.
        val token = ++loadToken
        loadingChannels = true; channelError = null; data = null; epg = Epg.EMPTY; account = null
        changed()
        bg {
            // Cache first: a non-empty cached list is shown at once.
            var cacheShown = false
            ChannelCache.read(pl)?.takeIf { it.channels.isNotEmpty() }?.let { cached ->
                ui {
                    // Same token check as the fresh path: a cached list from a superseded load is
                    // never shown.
                    if (token != loadToken) return@ui
                    loadingChannels = false
                    applyChannels(pl, cached, token)
                    changed()
                }
                cacheShown = true
            }
            // With a cached list on screen, wait a moment before fetching the fresh one.
            if (cacheShown) Thread.sleep(CHANNEL_BG_DELAY_MS)
            val loaded = runCatching {
                Sources.load(pl)
            }
            ui {
                if (token != loadToken) return@ui
                loadingChannels = false
                // A fresh list equal to the one already shown is not applied again, which keeps
                // the EPG and name healing from rerunning.
                loaded.onSuccess { fresh ->
                    if (data != fresh) applyChannels(pl, fresh, token)
                    bg { ChannelCache.save(pl, fresh) }
                    // account info (expiry) is best-effort, never blocks channels
                    bg { runCatching { Sources.accountInfo(pl) }.getOrNull().let { a -> ui { if (token == loadToken) { account = a; changed() } } } }
                }.onFailure { e ->
                    // Only surface an error if nothing's shown; a failed refresh
                    // behind a cached list stays silent.
                    if (data == null) channelError = t.channelsError(e.message ?: e.javaClass.simpleName)
                }
                changed()
            }
        }
    }

    private fun applyChannels(pl: Playlist, fresh: ChannelData, token: Int) {
        // Read before `data` is overwritten. loadChannels() nulls `data`, so only the first list
        // applied in a load (cached or fresh) starts the EPG fetch.
        val first = data == null
        data = fresh
        healChannelNames(pl, fresh.channels)
        // The EPG loads only for the first list shown in this load; a refreshed
        // list does not trigger another EPG fetch.
        if (first) loadEpg(pl, fresh.epgUrl, fresh.channels, token)
    }

    /** [ChannelIds]: after a provider renames/renumbers a channel, migrate the
     *  stored keys to the channel under its fresh name. Reference set =
     *  favorites + recent + last + channel rules of this playlist. */
    private fun healChannelNames(pl: Playlist, channels: List<Channel>) {
        val idsKey = "chids." + pl.id
        val referenced = favorites + recent + listOfNotNull(lastChannelName) +
            rules.hiddenChannels + rules.lockedChannels
        // The stored ids map from the previous run lets [ChannelIds.plan] match renamed channels.
        // The result carries both the renames and the updated map.
        val healed = ChannelIds.plan(channels, referenced, ChannelIds.parseIds(Store.get(idsKey)))
        if (healed.renames.isNotEmpty()) {
            favorites = ChannelIds.renameList(favorites, healed.renames)
            Store.put(plKey("fav"), favorites.joinToString("\n"))
            recent = ChannelIds.renameList(recent, healed.renames)
            Store.put(plKey("recent"), recent.joinToString("\n"))
            lastChannelName?.let { old -> healed.renames[old]?.let { Store.put(plKey("last"), it) } }
            rules = rules.renamed(healed.renames)
            Store.put(plKey("rules"), rules.toJson())
            scheduleFavSnapshot()                     // keep the portal snapshot in step
        }
        val json = Json.write(healed.ids)
        // Written only when non-empty and different, to avoid a store write on every load.
        if (healed.ids.isNotEmpty() && Store.get(idsKey) != json) Store.put(idsKey, json)
    }

    // Where the provider guide caches on disk between runs.
    private fun epgFile(pl: Playlist) = File(Store.dir, "epg-${pl.id}.bin")

    /** Publish the merged guide: provider programmes first, community data only
     *  fills gaps (see [Epg.withFallback]). Called after either layer changes. */
    private fun publishEpg() {
        epg = providerEpg.withFallback(backupEpg)
        changed()
    }

    /**
     * Load the guide: the provider XMLTV layer (`url`, own cache file), refetched
     * when its cache is older than 6 h, plus the community layer ([loadBackupEpg]).
     */
    private fun loadEpg(pl: Playlist, url: String?, channels: List<Channel>, token: Int) {
        // A whole new provider guide supersedes both layers — clear before fetching.
        ui { providerEpg = Epg.EMPTY; backupEpg = Epg.EMPTY }
        // The ui clear just above is queued before anything this block posts, so on the EDT it
        // runs before any new layer is published.
        bg {
            // --- provider layer ---
            url?.let { epgUrlStr ->
                val f = epgFile(pl)
                val cached = Epg.readCache(f)
                cached?.let { (epg, _) ->
                    ui { if (token == loadToken) { providerEpg = epg; publishEpg() } }
                }
                // 21_600_000 ms = 6 h. A cache younger than that is used as is. An older one stays
                // on screen until the refetch succeeds, and a failed refetch keeps it.
                val stale = cached == null || System.currentTimeMillis() - cached.second >= 21_600_000L
                if (stale) {
                    runCatching { Epg.load(epgUrlStr, EpgFilter.of(channels)) }.getOrNull()?.let {
                        runCatching { Epg.save(it, f) }
                        ui { if (token == loadToken) { providerEpg = it; publishEpg() } }
                    }
                }
            }
            // --- community layer (own cache, own 6 h rhythm) ---
            loadBackupEpg(channels, token)
        }
    }

    /**
     * The community guide from [BACKUP_EPG], each URL with its own cache file
     * (`epg-zaloha-<sha1>.bin`) refetched when older than 6 h. The sources are
     * merged first-wins ([Epg.withFallback]) and published as their own layer
     * after each source, so they can only fill gaps in the provider guide.
     */
    private fun loadBackupEpg(channels: List<Channel>, token: Int) {
        val filter = EpgFilter.of(channels)
        val parts = mutableListOf<Epg>()
        for (url in BACKUP_EPG) {
            // Checked before each source, so a playlist switch stops the remaining downloads, not
            // only their publishing.
            if (token != loadToken) return   // playlist switched mid-load — stop fetching
            // Cache name is the first 12 hex chars (6 bytes) of the URL's SHA-1, giving each
            // source its own stable file.
            val f = File(Store.dir, "epg-zaloha-" +
                MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
                    .joinToString("") { "%02x".format(it) }.take(12) + ".bin")
            val cached = Epg.readCache(f)
            // An empty cached guide counts as no cache, so it neither shows nor blocks a fallback.
            var layer = cached?.first?.takeIf { it.channelCount > 0 }
            val stale = cached == null || System.currentTimeMillis() - cached.second >= 21_600_000L
            // An empty download is neither saved nor used, and the older cached layer stays.
            if (stale) runCatching { Epg.load(url, filter) }.getOrNull()?.let {
                if (it.channelCount > 0) {
                    runCatching { Epg.save(it, f) }
                    layer = it
                }
            }
            layer?.let { parts += it }
            // Right fold gives first-wins: with parts [a, b] it builds
            // a.withFallback(b.withFallback(null)), so a's programmes win and b only fills gaps.
            // An empty list folds to null and is published as Epg.EMPTY.
            val merged = parts.foldRight(null as Epg?) { part, rest -> part.withFallback(rest) } ?: Epg.EMPTY
            // Published after every source, so the first source is visible before the second one
            // finishes.
            ui { if (token == loadToken) { backupEpg = merged; publishEpg() } }
        }
    }

    // ---- playlist + per-playlist preferences -------------------------------

    private fun plKey(name: String) = "$name.${playlist?.id ?: 0}"

    var activeGroup: String
        get() = Store.get(plKey("group")) ?: ALL
        set(value) { Store.put(plKey("group"), value); changed() }

    val lastChannelName: String? get() = Store.get(plKey("last"))

    // adult groups only when allowed; hidden groups never
    val groups: List<String> get() {
        val d = data ?: return emptyList()
        val base = if (showAdult) d.groups else d.groups.filterNot { isAdultName(it) }
        return listOf(FAVORITES, RECENT, ALL) + base.filterNot { it in rules.hiddenGroups }
    }

    private fun loadPlaylistPrefs() {
        favorites = (Store.get(plKey("fav")) ?: "").split("\n").filter { it.isNotBlank() }
        recent = (Store.get(plKey("recent")) ?: "").split("\n").filter { it.isNotBlank() }
        rules = ChannelRules.parse(Store.get(plKey("rules")))
    }

    // ---- EPG reminders -----------------------------------------------------

    /** A programme the user asked to be reminded about. Persisted per playlist. */
    data class Reminder(val key: String, val name: String, val title: String, val start: Long)

    private fun loadReminders(): List<Reminder> = runCatching {
        (Store.get(plKey("reminders")) ?: "[]").let { s ->
            Json.arr(s).mapNotNull { o -> (o as? Map<String, Any?>)?.let {
                val key = it.str("key"); val name = it.str("name"); val title = it.str("title")
                // Entries without a numeric start are skipped; a broken stored array yields an
                // empty list.
                val start = it.str("start").toLongOrNull() ?: return@mapNotNull null
                Reminder(key, name, title, start)
            } }
        }
    }.getOrDefault(emptyList())

    private fun saveReminders(list: List<Reminder>) {
        Store.put(plKey("reminders"),
            if (list.isEmpty()) null
            else Json.write(list.map { linkedMapOf("key" to it.key, "name" to it.name, "title" to it.title, "start" to it.start.toString()) }))
    }

    fun isReminder(c: Channel, p: Programme): Boolean =
        loadReminders().any { it.key == c.key && it.start == p.start }

    /** Toggle a reminder; returns the new "is set" state. Fires changed(). */
    fun toggleReminder(c: Channel, p: Programme): Boolean {
        val list = loadReminders()
        val present = list.any { it.key == c.key && it.start == p.start }
        val next = if (present) list.filterNot { it.key == c.key && it.start == p.start }
                   else list + Reminder(c.key, c.name, p.title, p.start)
        saveReminders(next); changed(); return !present
    }

    /** A reminder whose start is within the last 15 minutes or the next minute;
     *  it is removed from the stored list so each one fires exactly once. */
    fun takeDueReminder(now: Long = System.currentTimeMillis()): Reminder? {
        val list = loadReminders(); if (list.isEmpty()) return null
        // Drop anything more than 15 min past (missed) and return one in-window.
        val due = list.firstOrNull { it.start - 60_000 <= now && it.start + 900_000 >= now }
        // Drops the returned reminder by identity plus every one more than 15 min past. Other
        // in-window reminders stay stored and are returned by later calls, one per call.
        val keep = list.filterNot { it === due || it.start + 900_000 < now }
        if (keep.size != list.size) saveReminders(keep)
        return due
    }

    /** Open the channel behind a reminder (notification click). */
    fun channelByKey(key: String): Channel? = data?.channels?.firstOrNull { it.key == key }

    // ---- parental: hide (system) + lock (PIN) ------------------------------

    fun isGroupLocked(group: String): Boolean = locksActive && group in rules.lockedGroups

    private fun setRules(r: ChannelRules) {
        rules = r
        Store.put(plKey("rules"), if (r.isEmpty) null else r.toJson())
        // Leaving a group that just became hidden; the setter also fires changed().
        if (activeGroup != ALL && activeGroup in r.hiddenGroups) activeGroup = ALL
        changed()
    }
    fun setGroupHidden(g: String, on: Boolean) = setRules(rules.copy(hiddenGroups = if (on) rules.hiddenGroups + g else rules.hiddenGroups - g))
    fun setChannelHidden(c: Channel, on: Boolean) = setRules(rules.copy(hiddenChannels = if (on) rules.hiddenChannels + c.key else rules.hiddenChannels - c.key))
    fun setGroupLocked(g: String, on: Boolean) = setRules(rules.copy(lockedGroups = if (on) rules.lockedGroups + g else rules.lockedGroups - g))
    fun setChannelLocked(c: Channel, on: Boolean) = setRules(rules.copy(lockedChannels = if (on) rules.lockedChannels + c.key else rules.lockedChannels - c.key))
    fun showAllHidden() = setRules(rules.copy(hiddenGroups = emptySet(), hiddenChannels = emptySet()))

    /** Try a PIN; unlocks for this run on success. */
    fun unlock(pin: String): Int? {
        val e = ParentalPin.check(pin)
        if (e == null) { unlocked = true; changed() }
        return e
    }
    fun lockNow() { unlocked = false; changed() }

    // ---- parental PIN ------------------------------------------------------
    // Sets or clears the local PIN; setting one leaves this run unlocked.

    fun setPin(pin: String?) {
        if (pin == null) ParentalPin.clear() else ParentalPin.set(pin)
        // Clearing the PIN also clears the unlocked flag; [locksActive] is false anyway without a
        // PIN.
        unlocked = pin != null
        changed()
    }

    // ---- accessors for the views -------------------------------------------

    fun setLastEpisode(seriesId: String, episodeId: String) { Store.put(plKey("lastep.$seriesId"), episodeId) }

    fun channelsOf(group: String): List<Channel> {
        val visible = visibleChannels
        return when (group) {
            // Favourites and recent keep their stored order and skip keys that are not visible.
            // Hide rules are not applied to these two groups.
            FAVORITES -> visible.associateBy { it.key }.let { byKey -> favorites.mapNotNull { byKey[it] } }
            RECENT -> visible.associateBy { it.key }.let { byKey -> recent.mapNotNull { byKey[it] } }
            // Fast path that returns the visible list itself when nothing is hidden.
            ALL -> if (rules.hiddenGroups.isEmpty() && rules.hiddenChannels.isEmpty()) visible else visible.filterNot { rules.isHidden(it) }
            else -> if (group in rules.hiddenGroups) emptyList() else visible.filter { it.group == group && it.key !in rules.hiddenChannels }
        }
    }

    fun countOf(group: String): Int = channelsOf(group).size

    /** The carousel shows sequential numbers in the Favorites group,
     *  so map a Favorites channel to its 1…N position for the tile badge. */
    fun numberOf(c: Channel): Int =
        if (activeGroup == FAVORITES) channelsOf(FAVORITES).indexOfFirst { it.key == c.key }.let { if (it >= 0) it + 1 else c.number }
        else c.number

    fun groupName(group: String): String = when (group) {
        FAVORITES -> t.favorites; RECENT -> t.recent; ALL -> t.allChannels; else -> group
    }

    // Channels that may be listed at all: adult ones only when allowed, locked
    // ones only while the locks are off.
    private val visibleChannels: List<Channel> get() {
        val adultAllowed = showAdult
        // Computed once per call instead of per channel.
        val locked = locksActive && (rules.lockedGroups.isNotEmpty() || rules.lockedChannels.isNotEmpty())
        return (data?.channels ?: emptyList()).filter { (adultAllowed || !it.adult) && (!locked || !rules.isLocked(it)) }
    }

    fun search(query: String): List<Channel> {
        val q = fold(query.trim())
        if (q.isEmpty()) return emptyList()
        // Hidden channels are excluded and results are capped at 300. A blank query gives an empty
        // list.
        return visibleChannels.filter { !rules.isHidden(it) && fold(it.name).contains(q) }.take(300)
    }

    fun isFavorite(c: Channel) = c.key in favorites

    /** Replace the favourite order wholesale. Mirrors [toggleFavorite]: save,
     *  push the portal snapshot, refresh the UI. */
    fun setFavorites(keys: List<String>) {
        // Duplicates are dropped, keeping the first occurrence's position.
        favorites = keys.distinct()
        Store.put(plKey("fav"), favorites.joinToString("\n"))
        scheduleFavSnapshot()
        changed()
    }

    fun toggleFavorite(c: Channel) {
        favorites = if (isFavorite(c)) favorites - c.key else favorites + c.key
        Store.put(plKey("fav"), favorites.joinToString("\n"))
        scheduleFavSnapshot()
        changed()
    }

    // ---- favourites snapshot (portal) --------------------------------------

    /** Every playlist's favourites as a portable item list. */
    private fun favItems(): List<FavItem> = playlists.flatMap { p ->
        val pr = FavShare.print(p)
        favListOf(p.id).map { FavItem(pr, p.name, it) }
    }

    /** Coalesce a burst of favourite toggles into ONE snapshot upload a few
     *  seconds after the last change; the fav loop catches the rest. */
    private fun scheduleFavSnapshot() {
        // Each call bumps the token. Only the sleeper whose token is still current after 5 s
        // uploads, so three toggles inside 5 s produce a single upload.
        val token = ++favSnapToken
        bg {
            Thread.sleep(5_000)
            if (token == favSnapToken) uploadFavSnapshot()
        }
    }

    /** Upload the favourites snapshot when its content changed. The hash is
     *  stored only on success, so the next tick retries a failed upload. */
    private fun uploadFavSnapshot() {
        if (!Device.registered || playlists.isEmpty()) return
        val body = FavShare.encode(favItems())
        // Only the body's hashCode is stored, as text, and only after a successful upload (see
        // onSuccess). An unchanged favourites set therefore skips the network.
        if (Store.get("favSnap") == body.hashCode().toString()) return
        runCatching { Portal.favSnapshot(Device.mac, Device.key, body) }
            .onSuccess { Store.put("favSnap", body.hashCode().toString()) }
    }

    /** Surface a share waiting in our portal inbox. Only one at a time. */
    private fun checkFavInbox() {
        if (!Device.registered || favIncoming != null) return
        val inc = runCatching { Portal.favInbox(Device.mac, Device.key) }.getOrNull() ?: return
        // Checked again on the EDT because a fetched share may have been set meanwhile. A share
        // already pending is never replaced.
        ui { if (favIncoming == null) { favIncoming = inc; changed() } }
    }

    /** 10 s after start, then every 15 min: snapshot upload + inbox check. Silent. */
    private fun favLoop() {
        Thread.sleep(10_000)
        while (true) {
            runCatching { uploadFavSnapshot() }
            runCatching { checkFavInbox() }
            Thread.sleep(15 * 60_000L)
        }
    }

    // ---- TV cast (phone → this PC) -----------------------------------------

    /** Polls for cast commands while the main screen is up. Failures back off
     *  silently, up to 30 s between polls. */
    private fun castLoop() {
        Thread.sleep(5_000)
        var fails = 0
        while (true) {
            // Polls only on the main screen with a registered device and playlists; otherwise it
            // just sleeps 3 s.
            if (Device.registered && playlists.isNotEmpty() && screen == Screen.MAIN) {
                runCatching { CastApi.poll() }
                    .onSuccess { (cmd, phones) ->
                        fails = 0
                        castPhones = phones
                        if (cmd is CastCommand.Paired) castPairedName = cmd.phone
                        if (cmd != null) ui { onCast?.invoke(cmd) }
                    }
                    .onFailure { fails++ }
            }
            // Back-off grows 3 s per failure: 1 failure waits 6 s, 2 wait 9 s, and from 9 failures
            // on it is capped at 30 s. One success resets it to 3 s.
            Thread.sleep(if (fails == 0) 3_000L else (3_000L * (fails + 1)).coerceAtMost(30_000L))
        }
    }

    /** Map a failure to its [CastError]; null when there was no failure. */
    private fun castErr(e: Throwable?): CastError? = if (e == null) null
        else (e as? CastException)?.error ?: CastError.OTHER

    /** Pairing code for the code-first dialog, plus the error reason on failure. */
    fun castCode(done: (String?, CastError?) -> Unit) {
        // A saved non-blank "castName" wins over the OS computer name.
        val override = Store.get("castName")?.takeIf { it.isNotBlank() }
        val name = override ?: CastApi.computerName()
        task({ CastApi.code(name) }) { r -> done(r.getOrNull(), castErr(r.exceptionOrNull())) }
    }

    /** Wipe every paired phone for this device and reset [castPhones] to 0
     *  immediately, without waiting for the next poll. */
    fun castForgetPhones(done: (CastError?) -> Unit) = task({ CastApi.forgetPhones() }) { r ->
        if (r.isSuccess) castPhones = 0
        // castPhones is reset on the EDT before done runs, so the UI sees 0 without waiting for a
        // poll.
        done(castErr(r.exceptionOrNull()))
    }
    /** A linked phone's enrolled TVs (the send picker). */
    fun castTvs(done: (List<CastTv>?, CastError?) -> Unit) = task({ CastApi.tvs() }) { r -> done(r.getOrNull(), castErr(r.exceptionOrNull())) }
    /** Redeem a pairing [code] under this computer's name. */
    fun castPair(code: String, done: (CastTv?, CastError?) -> Unit) {
        val name = CastApi.computerName()
        task({ CastApi.pair(code, name) }) { r -> done(r.getOrNull(), castErr(r.exceptionOrNull())) }
    }
    /** Ship a stream to a TV. */
    fun castSend(tv: CastTv, media: CastMedia, done: (CastError?) -> Unit) =
        task({ CastApi.play(tv, media) }, { r -> done(castErr(r.exceptionOrNull())) })
    /** Stop a TV's cast. */
    fun castStop(tv: CastTv, done: (CastError?) -> Unit) =
        task({ CastApi.stop(tv) }, { r -> done(castErr(r.exceptionOrNull())) })
    /** Unpair a TV (fire-and-forget; errors just log). */
    fun castForget(tv: CastTv) { bg { CastApi.forget(tv) } }

    private fun favError(e: Throwable): String {
        val reason = (e as? PortalException)?.reason
        return when (reason) { "no_snapshot" -> t.favNoSnapshot; "self" -> t.favSelf;
            "empty" -> t.favNoFavorites; "limit" -> t.favTooMany;
            "not_found" -> t.favNotFound; else -> e.message ?: t.favNoSnapshot }
    }

    /** Portal ops need our MAC + deviceKey server-side; register first if needed. */
    private fun ensureRegistered() { if (!Device.registered) { Portal.register(Device.mac, Device.key); Device.registered = true } }

    /** Push this device's favourites to another MAC ("send favorites" action).
     *  Done callback carries the sent message or a user-facing error. */
    fun sendFavorites(toMac: String, toKey: String, done: (String?, String?) -> Unit) {
        val items = favItems()
        // Checked on the caller's thread, so an empty set fails without any network call.
        if (items.isEmpty()) { done(null, t.favNoFavorites); return }
        bg {
            runCatching {
                ensureRegistered()
                Portal.favSend(Device.mac, Device.key, toMac, toKey, FavShare.encode(items))
            }.let { r -> ui { r.onSuccess { n -> done(t.favSent(n), null) }.onFailure { done(null, favError(it)) } } }
        }
    }

    /** Pull another MAC's latest snapshot directly (the "get favorites"
     *  action); success = pending merge dialog, failure = user-facing text. */
    fun fetchFavorites(fromMac: String, fromKey: String, done: (String?) -> Unit) {
        bg {
            runCatching {
                ensureRegistered()
                Portal.favFetch(Device.mac, Device.key, fromMac, fromKey)
            }.let { r -> ui {
                r.onSuccess { inc ->
                    if (inc.items.isEmpty()) done(t.favNoSnapshot)
                    else { favIncoming = inc; done(null); changed() }
                }.onFailure { done(favError(it)) } } }
        }
    }

    /** Resolve the pending share via [FavShare.apply] and clear the portal
     *  inbox entry when the share came from there. Consumes the pending share.
     *  @return null when nothing was pending or it was ignored, else the apply result. */
    fun decideIncomingFavorites(replace: Boolean?): FavApplyResult? {
        val inc = favIncoming ?: return null
        // Cleared first, so a second call returns null. The inbox entry is cleared even when the
        // share is ignored.
        favIncoming = null
        if (inc.inbox) bg { runCatching { Portal.favInboxClear(Device.mac, Device.key) } }
        if (replace == null) { changed(); return null }   // "ignore": only clear inbox
        val current = playlists.associate { it.id to favListOf(it.id) }
        val liveIds = (data?.channels ?: emptyList()).map { it.key }
        val (next, result) = FavShare.apply(inc.items, playlists, current, replace, playlist, liveIds)
        // Writes "fav.<id>" directly for every playlist. This key must stay in the same format as
        // plKey("fav") and [favListOf].
        next.forEach { (id, keys) -> Store.put("fav.$id", keys.joinToString("\n")) }
        favorites = favListOf(playlist?.id ?: 0)
        scheduleFavSnapshot()
        changed(); return result
    }

    fun markPlayed(c: Channel) {
        // Most recent first, no duplicates, at most 30 entries.
        recent = (listOf(c.key) + recent.filterNot { it == c.key }).take(30)
        Store.put(plKey("recent"), recent.joinToString("\n"))
        Store.put(plKey("last"), c.key)
        changed()
    }

    /**
     * Reads the same "fav.<id>" key that plKey("fav") builds for the active playlist, so any
     * playlist's favourites can be read without switching.
     */
    private fun favListOf(id: Int): List<String> = (Store.get("fav.$id") ?: "").split("\n").filter { it.isNotBlank() }

    // ---- audio language preferences ----------------------------------------

    fun audioLanguage(n: Int): String = Store.get("audio$n") ?: run {
        val first = when (lang) { Lang.HU -> "hun"; Lang.EN -> "eng"; else -> "slk" }
        when (n) {
            1 -> first
            // Example: Lang.HU yields ["hun", "eng"]; slot 3 is empty unless stored.
            2 -> if (first == "slk") "ces" else "eng"
            else -> ""
        }
    }

    /**
     * Blank slots are dropped and repeats removed, keeping order.
     */
    val audioLanguages: List<String> get() = (1..3).map { audioLanguage(it) }.filter { it.isNotBlank() }.distinct()

    /**
     * Switch the active playlist by index: a playlist that has favourites opens the
     * Favorites group, otherwise All channels. Returns true if it switched
     * (false if the index is out of range or already active, so no reload is needed).
     */
    fun selectPlaylist(index: Int): Boolean {
        if (index !in playlists.indices || index == plIndex) return false
        Store.put("plIndex", index.toString())
        val newId = playlists[index].id
        // Writes "group.<id>" to match plKey("group") for the target playlist. plIndex in memory
        // is not changed here; only the stored index is.
        Store.put("group.$newId", if (favListOf(newId).isNotEmpty()) FAVORITES else ALL)
        return true
    }

    /** Xtream VOD client for the active playlist, rebuilt when its Xtream source changes. */
    val vod: XtreamVod? get() {
        val p = playlist?.xtream ?: return null
        // Rebuilt only when the Xtream source differs by equality, so repeated reads share one
        // client.
        if (vodFor != p) {
            vodClient = XtreamVod(p)
            vodFor = p
        }
        return vodClient
    }

    // ---- next-episode / resume (series progress) ---------------------------

    fun resumeOf(key: String): Long = Store.get(plKey("resume.$key"))?.toLongOrNull() ?: 0L

    fun progressOf(key: String): Float {
        val pos = resumeOf(key).takeIf { it > 0 } ?: return 0f
        val len = Store.get(plKey("len.$key"))?.toLongOrNull()?.takeIf { it > 0 } ?: return 0f
        // Example: pos 600_000 of len 2_400_000 gives 0.25, clamped to 0..1.
        return (pos.toFloat() / len).coerceIn(0f, 1f)
    }

    fun saveResume(key: String, position: Long, length: Long) {
        // Example: with length 3_000_000, positions 30_001..2_759_999 are kept; anything else
        // clears both keys.
        val keep = length > 0 && position > 30_000 && position < length * 0.92
        Store.put(plKey("resume.$key"), if (keep) position.toString() else null)
        Store.put(plKey("len.$key"), if (keep) length.toString() else null)
    }

    // ---- recently played (history) -----------------------------------------

    fun history(kind: String): List<CatalogItem> = runCatching {
        val k = plKey("hist.$kind")
        val json = Store.get(k) ?: "[]"
        Json.arr(json).mapNotNull {
            val m = (it as? Map<String, Any?>) ?: return@mapNotNull null
            // Blank strings read back as null, matching nulls written by addHistory.
            CatalogItem(m.str("id"), m.str("name"), m.str("poster").ifBlank { null }, m.str("rating").ifBlank { null }, m.str("ext"), year = m.str("year").ifBlank { null })
        }
    }.getOrDefault(emptyList())

    fun addHistory(kind: String, item: CatalogItem) {
        // Most recent first, deduplicated by id, at most 40 entries.
        val list = (listOf(item) + history(kind).filterNot { it.id == item.id }).take(40)
        val k = plKey("hist.$kind")
        Store.put(k, Json.write(list.map { linkedMapOf("id" to it.id, "name" to it.name, "poster" to it.poster, "rating" to it.rating, "ext" to it.ext, "year" to it.year) }))
    }

    /** The episode id last played in this series. */
    fun lastEpisode(seriesId: String): String? = Store.get(plKey("lastep.$seriesId"))

    companion object {
        private const val CHANNEL_BG_DELAY_MS = 3000L
        /** Community Slovak-channels XMLTV sources, merged first-wins:
         *  the first one is primary, the second fills its gaps. */
        val BACKUP_EPG = listOf(
            "https://epgshare01.online/epgshare01/epg_ripper_SK1.xml.gz",
            "https://www.open-epg.com/files/slovakia1.xml",
        )
        private val MARKS = Regex("\\p{Mn}+")
        /** Lower-case + strip diacritics, so "rtvs" still finds "RTVS" and "sport" still finds "ŠPORT". */
        fun fold(s: String) = s.lowercase().let { Normalizer.normalize(it, Normalizer.Form.NFD) }.replace(MARKS, "")
    }

}
