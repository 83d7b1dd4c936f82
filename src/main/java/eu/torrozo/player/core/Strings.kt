/*
 * Supplies user-facing texts of the player in Slovak, Hungarian and English, picked by the lang
 * given to the constructor. Almost every member goes through the private t(), which returns one of
 * three literal variants. Parameterised functions splice their arguments into all three variants.
 * A few also pick word forms from a count (castPhones, dni) or build a list of nonzero counts
 * (manageValue). The companion supplies the audio track codes and a default language derived from
 * the system locale, while locale maps lang to a java.util.Locale.
 */
package eu.torrozo.player.core

import java.util.Locale

/** Dynamická textácia aplikácie v troch jazykoch (SK, HU, EN). */
class Strings(val lang: Lang) {

    /**
     * Stored once at construction and not routed through t(), so it reads the same in every
     * language; mac below is a fixed label for the same reason.
     */
    val appName: String = "Arxon Player"
    val mac = "MAC"

    /**
     * A when used as an expression with no else branch must be exhaustive, so adding a value to
     * Lang stops compilation here until it gets a branch. The same rule applies to locale further
     * down. Callers must always pass the variants in SK, HU, EN order.
     */
    private fun t(sk: String, hu: String, en: String): String = when (lang) {
        Lang.SK -> sk
        Lang.HU -> hu
        Lang.EN -> en
    }

    // --- spájanie ---
    val connecting get() = t("Pripájam sa k portálu…", "Kapcsolódás a portálhoz…", "Connecting to the portal…")
    /**
     * Members written with get() have no backing field, so t() runs on every read. Because lang is
     * a val, repeated reads of one instance still return the same variant.
     */
    val loadingChannels get() = t("Načítavam kanály…", "Csatornák betöltése…", "Loading channels…")

    // --- spárovanie ---
    val pairTitle get() = t("Pridaj tento počítač na portáli", "Add hozzá ezt a számítógépet a portálon", "Add this computer on the portal")
    /**
     * The url goes verbatim into step 1 of every variant. The three steps are joined with \n, so
     * whatever shows this text has to render line breaks to keep them apart.
     */
    fun pairSteps(url: String) = t(
        "1. Otvor $url\n2. Prihlás sa a pridaj zariadenie s touto MAC adresou a kľúčom\n3. Pridaj playlist – aplikácia ho načíta sama",
        "1. Nyisd meg: $url\n2. Jelentkezz be, és add hozzá az eszközt ezzel a MAC-címmel és kulccsal\n3. Adj hozzá lejátszási listát – az alkalmazás magától betölti",
        "1. Open $url\n2. Sign in and add a device with this MAC address and key\n3. Add a playlist – the app loads it by itself"
    )
    val pairWaiting get() = t("Čakám na playlist z portálu…", "Várakozás a lejátszási listára…", "Waiting for a playlist from the portal…")
    val key get() = t("Kľúč", "Kulcs", "Key")
    val copy get() = t("Kopírovať", "Másolás", "Copy")
    val copied get() = t("Skopírované", "Másolva", "Copied")
    val openPortal get() = t("Otvoriť portál", "Portál megnyitása", "Open portal")

    // --- odosielanie na TV (Cast) ---
    val castTitle get() = t("Pošli na TV", "Küldés a TV-re", "Send to TV")
    val castFromPhone get() = t("Z mobilu", "Mobilról", "From phone")
    /**
     * Holds the same three texts as castTitle but is a separate property, so either can be
     * reworded without touching the other.
     */
    val castSection get() = t("Pošli na TV", "Küldés a TV-re", "Send to TV")
    val castPairRow get() = t("Spárované mobily", "Párosított mobilok", "Paired phones")

    /**
     * Branches are tested top to bottom. Zero and any negative n give the word for none, and 1
     * gives the singular. Below 5 gives the Slovak form used for 2 to 4, and everything else gives
     * the form for 5 and up. Hungarian keeps one noun for every count, and English uses the plural
     * for all counts above 1.
     */
    fun castPhones(n: Int) = when {
        n <= 0 -> t("žiadny", "nincs", "none")
        n == 1 -> t("1 zariadenie", "1 eszköz", "1 device")
        // Example: n = 3 reaches this branch and yields "3 zariadenia" in Slovak; n = 7 falls
        // through to else and yields "7 zariadení".
        n < 5 -> t("$n zariadenia", "$n eszköz", "$n devices")
        else -> t("$n zariadení", "$n eszköz", "$n devices")
    }
    val castPairButton get() = t("Spárovať mobil…", "Mobil párosítása…", "Pair phone…")
    val castForgetButton get() = t("Zabudnúť všetky", "Összes elfelejtése", "Forget all")
    val castForgot get() = t("Zariadenia zabudnuté – musia sa spárovať znova.", "Eszközök elfelejtve – újra párosítani kell.", "Devices forgotten – they must pair again.")
    val castPairTitle get() = t("Spárovať mobil", "Mobil párosítása", "Pair phone")
    val castPairText get() = t(
        "V mobile s Arxon Mobile spusti kanál alebo film, ťukni na ikonu Pošli na TV → Pridať TV a zadaj tento kód:",
        "Az Arxon Mobile-on indíts el egy csatornát vagy filmet, koppints a Küldés a TV-re ikonra → TV hozzáadása, és írd be ezt a kódot:",
        "In Arxon Mobile start a channel or movie, tap the Send to TV icon → Add TV and enter this code:"
    )
    /**
     * The ten minutes are literal text in all three languages and are not derived from any value
     * in this class.
     */
    val castPairHint get() = t("Kód platí 10 minút.", "A kód 10 percig érvényes.", "The code is valid for 10 minutes.")

    /**
     * The name is inserted unchanged. The Slovak and Hungarian variants wrap it in low-high
     * quotes, the English one in escaped straight quotes.
     */
    fun castPaired(name: String) = t("Zariadenie „$name“ je spárované.", "A(z) „$name“ eszköz párosítva.", "Device \"$name\" is paired.")
    val castNone get() = t(
        "Zatiaľ žiadna TV. Na TV otvor Arxon → Nastavenia → Spárovať mobil a zadaj tu kód.",
        "Még nincs TV. A TV-n nyisd meg: Arxon → Beállítások → Mobil párosítása, és írd be ide a kódot.",
        "No TV yet. On the TV open Arxon → Settings → Pair phone and enter the code here."
    )
    val castOnline get() = t("Arxon je zapnutý", "Az Arxon fut", "Arxon is on")
    val castOffline get() = t("Arxon nie je zapnutý", "Az Arxon nem fut", "Arxon is not running")
    val castSend get() = t("Pustiť na TV", "Lejátszás a TV-n", "Play on TV")
    val castForget get() = t("Zabudnúť", "Elfelejtés", "Forget")
    val castAdd get() = t("Pridať TV kódom", "TV hozzáadása kóddal", "Add TV with code")
    /**
     * The digit count is part of the hint text only; nothing here checks the length of a code.
     */
    val castCodeHint get() = t("6-miestny kód z TV", "6 jegyű kód a TV-ről", "6-digit code from the TV")
    val castPair get() = t("Spárovať", "Párosítás", "Pair")

    /**
     * The tv argument is inserted as given into each variant.
     */
    fun castSent(tv: String) =
        t("Hrá na TV „$tv“.", "A(z) „$tv“ TV-n megy.", "Playing on TV \"$tv\".")

    val castStop get() = t("Zastaviť na TV", "Leállítás a TV-n", "Stop on TV")
    val castLive get() = t("● NAŽIVO", "● ÉLŐ", "● LIVE")

    /**
     * Expression-bodied, so the when must cover every CastError value. The eight branches below do
     * that, and a new value added to CastError has to get its own message here before the code
     * compiles.
     */
    fun castError(e: CastError) = when (e) {
        CastError.OFFLINE -> t(
            "Arxon na TV nie je zapnutý – zapni ho a skús znova.",
            "Az Arxon nem fut a TV-n – indítsd el, és próbáld újra.",
            "Arxon is not running on the TV – start it and try again."
        )

        // One message serves both a wrong code and an expired one, so the caller does not have to
        // tell them apart.
        CastError.CODE -> t("Nesprávny alebo neplatný kód.", "Hibás vagy lejárt kód.", "Wrong or expired code.")
        CastError.UNPAIRED -> t(
            "TV už nie je spárovaná – pridaj ju znova.",
            "A TV már nincs párosítva – add hozzá újra.",
            "The TV is no longer paired – add it again."
        )

        CastError.MEDIA -> t(
            "Nie je čo poslať – najprv spusti kanál alebo film.",
            "Nincs mit küldeni – előbb indíts el egy csatornát vagy filmet.",
            "Nothing to send – start a channel or movie first."
        )

        CastError.LIMIT -> t(
            "Priveľa pokusov – skús o chvíľu.",
            "Túl sok próbálkozás – próbáld később.",
            "Too many attempts – try later."
        )

        CastError.NOT_REGISTERED -> t(
            "Počítač ešte nie je aktivovaný.",
            "A számítógép még nincs aktiválva.",
            "This computer is not activated yet."
        )

        CastError.NETWORK -> t(
            "Bez spojenia s portálom – skontroluj internet.",
            "Nincs kapcsolat a portállal – ellenőrizd az internetet.",
            "No connection to the portal – check the internet."
        )

        // Generic message for failures that fit none of the more specific cases above.
        CastError.OTHER -> t(
            "Nepodarilo sa, skús znova.",
            "Nem sikerült, próbáld újra.",
            "Something went wrong, try again."
        )
    }

    // --- položky ---
    val favorites get() = t("Obľúbené", "Kedvencek", "Favourites")
    /**
     * Same three texts as recentlyWatched further down; the two properties are independent.
     */
    val recent get() = t("Naposledy sledované", "Legutóbb nézett", "Recently watched")
    val allChannels get() = t("Všetky kanály", "Összes csatorna", "All channels")
    val groups get() = t("Skupiny", "Csoportok", "Groups")
    val channels get() = t("Kanály", "Csatornák", "Channels")
    val search get() = t("Hľadať kanál…", "Csatorna keresése…", "Search channel…")
    /**
     * Describes the context-menu action whose label is addFavorite just below.
     */
    val noFavorites get() = t(
        "Zatiaľ žiadne obľúbené. Pravé tlačidlo na kanáli → Pridať do obľúbených.",
        "Még nincs kedvenc. Jobb gomb a csatornán → Hozzáadás a kedvencekhez.",
        "No favourites yet. Right-click a channel → Add to favourites."
    )
    val addFavorite get() = t("Pridať do obľúbených", "Hozzáadás a kedvencekhez", "Add to favourites")
    val removeFavorite get() = t("Odobrať z obľúbených", "Eltávolítás a kedvencekből", "Remove from favourites")
    val play get() = t("Prehrať", "Lejátszás", "Play")

    // --- elektronický program (EPG) ---
    val now get() = t("Teraz", "Most", "Now")
    val next get() = t("Potom", "Utána", "Next")
    val noEpg get() = t("Program nie je k dispozícii", "Nincs műsor", "No programme info")
    val pickChannel get() = t("Vyber kanál zo zoznamu", "Válassz csatornát a listából", "Pick a channel from the list")

    // --- hláška počas prehrávania ---
    val loading get() = t("Načítavam…", "Betöltés…", "Loading…")

    /**
     * Both numbers are printed as given, so reconnecting(2, 5) reads "Reconnecting (2/5)…" in
     * English. No check ties n to of.
     */
    fun reconnecting(n: Int, of: Int) =
        t("Pripájam znova ($n/$of)…", "Újracsatlakozás ($n/$of)…", "Reconnecting ($n/$of)…")

    /**
     * Tells the user to click the channel again, which the text presents as the way to retry.
     */
    val streamOffline get() = t(
        "Stream je offline. Klikni na kanál znova.",
        "A stream offline. Kattints újra a csatornára.",
        "Stream is offline. Click the channel again."
    )
    val cannotPlay get() = t("Kanál sa nedá prehrať", "A csatorna nem játszható le", "Channel cannot be played")

    // --- tlačidlá ---
    val fullscreen get() = t("Celá obrazovka (F)", "Teljes képernyő (F)", "Full screen (F)")
    val mute get() = t("Stlmiť (M)", "Némítás (M)", "Mute (M)")
    val settings get() = t("Nastavenia", "Beállítások", "Settings")
    val playlist get() = t("Playlist", "Lejátszási lista", "Playlist")

    // --- nastavenia ---
    val language get() = t("Jazyk", "Nyelv", "Language")
    val buffer get() = t("Buffer živého vysielania", "Élő adás puffer", "Live buffer")
    val userAgent get() = t("Identifikácia prehrávača", "Lejátszó azonosítás", "Player identification")
    val account get() = t("Účet poskytovateľa", "Szolgáltatói fiók", "Provider account")
    val expires get() = t("Platnosť do", "Érvényes", "Expires")
    val unlimited get() = t("neobmedzene", "korlátlan", "unlimited")
    val connections get() = t("Pripojenia", "Kapcsolatok", "Connections")
    val trial get() = t("skúšobný", "próba", "trial")
    val device get() = t("Zariadenie", "Eszköz", "Device")
    val licence get() = t("Licencia", "Licenc", "Licence")
    val lifetime get() = t("Doživotná", "Élethosszig", "Lifetime")

    /**
     * The date is a preformatted string. When days is null, the parenthesised part is dropped
     * entirely; otherwise it is appended in the same language. Example: ("X", 3) in English gives
     * "Trial until X (3 days)". The Slovak day word here is a fixed form and does not go through
     * dni().
     */
    fun trialUntil(date: String, days: Int?) =
        t("Skúšobná do $date", "Próba eddig: $date", "Trial until $date") +
            (if (days != null) " (" + t("$days dní", "$days nap", "$days days") + ")" else "")

    val close get() = t("Zavrieť", "Bezárás", "Close")
    val save get() = t("Uložiť", "Mentés", "Save")
    val refresh get() = t("Obnoviť z portálu", "Frissítés a portálról", "Refresh from portal")
    val restarting get() = t("Aplikácia sa reštartuje…", "Az alkalmazás újraindul…", "The app is restarting…")
    val restartNeeded get() = t(
        "Zmena sa prejaví po reštarte aplikácie.",
        "A változás újraindítás után lép életbe.",
        "The change applies after restarting the app."
    )
    val licenceExpired get() = t("Licencia vypršala", "A licenc lejárt", "Licence expired")
    /**
     * The url is placed inside the sentence. The English and Slovak variants both refer to the
     * button whose label is check, just below.
     */
    fun licenceExpiredHint(url: String) = t(
        "Predĺž licenciu na $url a klikni na Skontrolovať.", "Hosszabbítsd meg a licencet itt: $url, majd kattints az Ellenőrzésre.", "Renew the licence at $url and click Check."
    )
    val check get() = t("Skontrolovať", "Ellenőrzés", "Check")
    val version get() = t("Verzia", "Verzió", "Version")
    /**
     * Plain text listing the shortcuts; the key bindings themselves are not defined in this class.
     */
    val keysHelp get() = t(
        "Klávesy: ↑↓ kanál · Enter prehrať · F celá obrazovka · Esc späť · M zvuk · PgUp/PgDn prepnúť kanál",
        "Billentyűk: ↑↓ csatorna · Enter lejátszás · F teljes képernyő · Esc vissza · M hang · PgUp/PgDn váltás",
        "Keys: ↑↓ channel · Enter play · F full screen · Esc back · M sound · PgUp/PgDn switch channel"
    )

    // --- hlášky ---
    fun channelsError(msg: String) = t("Kanály sa nepodarilo načítať: $msg", "Nem sikerült betölteni a csatornákat: $msg", "Could not load channels: $msg")
    val retry get() = t("Skúsiť znova", "Újra", "Try again")
    val playlistEmpty get() = t("Playlist je prázdny", "A lejátszási lista üres", "The playlist is empty")
    val vlcMissing get() = t("Prehrávač VLC sa nepodarilo spustiť.", "A VLC lejátszót nem sikerült elindítani.", "Could not start the VLC player.")

    // --- horná lišta ---
    val live get() = t("Živé vysielanie", "Élő adás", "Live TV")

    // --- video na požiadanie (filmy a seriály) ---
    val movies get() = t("Filmy", "Filmek", "Movies")
    val series get() = t("Seriály", "Sorozatok", "Series")
    val archive get() = t("Archív", "Archívum", "Catch-up")
    val categories get() = t("Kategórie", "Kategóriák", "Categories")
    val continueWatching get() = t("Pokračovať v pozeraní", "Folytatás", "Continue watching")
    val allItems get() = t("Všetko", "Összes", "All")
    val searchVod get() = t("Hľadať film alebo seriál…", "Film vagy sorozat keresése…", "Search movie or series…")
    val sortLatest get() = t("Najnovšie", "Legújabb", "Latest")
    val sortRating get() = t("Hodnotenie", "Értékelés", "Rating")
    /**
     * Identical in all three languages but still routed through t().
     */
    val sortAz get() = t("A – Z", "A – Z", "A – Z")
    val playFromStart get() = t("Prehrať od začiatku", "Lejátszás az elejéről", "Play from start")
    /**
     * The time argument arrives already formatted and is only inserted.
     */
    fun continueFrom(time: String) = t("Pokračovať od $time", "Folytatás innen: $time", "Continue from $time")
    val season get() = t("Séria", "Évad", "Season")
    val episodes get() = t("Epizódy", "Epizódok", "Episodes")
    val cast get() = t("Hrajú", "Szereplők", "Cast")
    val director get() = t("Réžia", "Rendező", "Director")
    val back get() = t("Späť", "Vissza", "Back")
    val onlyXtream get() = t(
        "Filmy, seriály a archív sú dostupné len pri Xtream účtoch.",
        "Filmek, sorozatok és archívum csak Xtream fiókoknál érhetők el.",
        "Movies, series and catch-up are only available for Xtream accounts."
    )
    /**
     * Same texts as loading; kept separate so catalogue loading can be worded differently from
     * playback loading.
     */
    val loadingCatalog get() = t("Načítavam…", "Betöltés…", "Loading…")
    val nothingFound get() = t("Nič sa nenašlo", "Nincs találat", "Nothing found")
    val emptyCategory get() = t("Kategória je prázdna", "A kategória üres", "Category is empty")
    val noArchive get() = t(
        "Pre tento kanál nie je archív k dispozícii.",
        "Ehhez a csatornához nincs archívum.",
        "No catch-up for this channel."
    )

    /**
     * The channel name follows a dash in every language.
     */
    fun archiveTitle(channel: String) =
        t("Archív – $channel", "Archívum – $channel", "Catch-up – $channel")

    val nextEpisode get() = t("Ďalšia epizóda", "Következő epizód", "Next episode")

    /**
     * The msg argument is appended unchanged, so whatever language it carries shows up inside the
     * translated sentence; channelsError and updateFailed work the same way.
     */
    fun loadError(msg: String) =
        t("Nepodarilo sa načítať: $msg", "Nem sikerült betölteni: $msg", "Could not load: $msg")

    /**
     * Shortcut text for on-demand playback, separate from keysHelp, which covers the live channel
     * list.
     */
    val vodKeys get() = t(
        "Medzerník pauza · ←/→ posun · Esc späť · F celá obrazovka",
        "Szóköz szünet · ←/→ tekerés · Esc vissza · F teljes képernyő",
        "Space pause · ←/→ seek · Esc back · F full screen"
    )

    // --- pohľady ---
    val home get() = t("Domov", "Kezdőlap", "Home")
    val liveCaps get() = t("ŽIVÉ VYSIELANIE", "ÉLŐ ADÁS", "LIVE TV")
    val continueCaps get() = t("POKRAČOVAŤ V SLEDOVANÍ", "FOLYTATÁS", "CONTINUE WATCHING")
    val watchNow get() = t("Pozerať", "Megnézem", "Watch now")
    val recentlyWatched get() = t("Naposledy sledované", "Legutóbb nézett", "Recently watched")
    val favoriteChannels get() = t("Obľúbené kanály", "Kedvenc csatornák", "Favourite channels")
    val searchShort get() = t("Hľadať", "Keresés", "Search")
    val changePlaylist get() = t("Zmeniť playlist", "Lista váltása", "Change playlist")
    /**
     * Message text only; the single-playlist condition is decided by the caller.
     */
    val onlyOnePlaylist get() = t(
        "Na portáli je len jeden playlist.",
        "A portálon csak egy lista van.",
        "There is only one playlist on the portal."
    )
    val exit get() = t("Ukončiť", "Kilépés", "Exit")
    val exitQuestion get() = t("Ukončiť aplikáciu?", "Kilépsz az alkalmazásból?", "Exit the app?")
    val yes get() = t("Áno", "Igen", "Yes")
    val no get() = t("Nie", "Nem", "No")
    val noChannels get() = t("Žiadne kanály", "Nincsenek csatornák", "No channels")
    val archiveChannels get() = t(
        "Kanály s archívom", "Archívummal rendelkező csatornák", "Channels with catch-up"
    )

    val subUnlimited get() = t(
        "Predplatné: neobmedzené", "Előfizetés: korlátlan", "Subscription: unlimited"
    )

    /**
     * Only the Slovak variant passes the count through dni() to pick the word form. Hungarian and
     * English print the raw number. Example: days = 3 gives "ešte 3 dni" in Slovak and "(3 days
     * left)" in English.
     */
    fun subValid(date: String, days: Long) = t("Predplatné platí do $date (ešte ${dni(days)})",
        "Előfizetés érvényes: $date ($days nap)", "Subscription valid until $date ($days days left)")

    /**
     * Reuses subValid for the date and day count, then appends a renewal clause in the same
     * language. Changing subValid therefore changes this text too.
     */
    fun subSoon(date: String, days: Long) =
        subValid(date, days) + t(" – predĺž ho u poskytovateľa", " – hosszabbítsd meg", " – renew it")

    /**
     * Takes only a date, since no remaining day count is shown once expired.
     */
    fun subExpired(date: String) =
        t("Predplatné vypršalo $date", "Az előfizetés lejárt: $date", "Subscription expired on $date")

    // Slovenský tvar slova „deň“ podľa počtu
    private fun dni(d: Long): String = when {
        // Only exactly 1 takes the singular. Zero, negative values and anything from 5 up fall to
        // the else branch, e.g. d = 22 gives "22 dní".
        d == 1L -> "1 deň"
        // The Long is compared against an Int range through the standard contains overload, so 2,
        // 3 and 4 get the form used for two to four.
        d in 2..4 -> "$d dni"
        else -> "$d dní"
    }

    // --- aktualizácia ---
    fun updateTitle(v: String) =
        t("Nová verzia $v", "Új verzió: $v", "New version $v")
    /**
     * Label for the button that, per updateStarting, leads to the installer.
     */
    val updateInstall get() = t("Stiahnuť a nainštalovať", "Letöltés és telepítés", "Download and install")
    val updateLater get() = t("Neskôr", "Később", "Later")
    val updateNow get() = t("Aktualizovať", "Frissítés", "Update")
    /**
     * The three days are literal text here and are not computed from any value in this class.
     */
    val updatePostpone get() = t("Odložiť o 3 dni", "Elhalasztás 3 napra", "Postpone 3 days")
    /**
     * Wording for the case where the update cannot be postponed; when that case applies is decided
     * outside this class.
     */
    val updateRequired get() = t(
        "Táto verzia už nie je podporovaná – aktualizácia je povinná.",
        "Ez a verzió már nem támogatott – a frissítés kötelező.",
        "This version is no longer supported – the update is required."
    )
    val updateDownloading get() = t("Sťahujem aktualizáciu…", "Frissítés letöltése…", "Downloading update…")
    /**
     * Warns that the app closes and reopens around the install.
     */
    val updateStarting get() = t(
        "Spúšťam inštaláciu – aplikácia sa zavrie a po inštalácii znova otvorí.",
        "Telepítés indul – az alkalmazás bezárul, majd újra megnyílik.",
        "Starting the installer – the app closes and reopens after installing."
    )

    /**
     * Same pattern as loadError: the failure message is appended verbatim.
     */
    fun updateFailed(msg: String) =
        t("Aktualizácia zlyhala: $msg", "A frissítés nem sikerült: $msg", "Update failed: $msg")
    val checkUpdates get() = t("Skontrolovať aktualizácie", "Frissítések keresése", "Check for updates")
    val upToDate get() = t("Máš najnovšiu verziu.", "A legújabb verziót használod.", "You have the latest version.")
    val sectionLook get() = t("Vzhľad", "Megjelenés", "Appearance")
    val skinColor get() = t("Farba vzhľadu", "Színséma", "Colour theme")
    val sectionLanguage get() = t("Jazyk", "Nyelv", "Language")
    val menuLanguage get() = t("Jazyk menu", "Menü nyelve", "Menu language")
    /**
     * The position number comes first with a period in Slovak and Hungarian ("2. jazyk zvuku") and
     * last in English ("Audio language 2").
     */
    fun audioLanguage(n: Int) = t("$n. jazyk zvuku", "$n. hangsáv nyelve", "Audio language $n")
    /**
     * Shown where an audio language slot has no language chosen.
     */
    val unused get() = t("Nepoužité", "Nincs", "Not used")
    val sectionPlayback get() = t("Prehrávanie", "Lejátszás", "Playback")
    val favShareRow get() = t("Obľúbené", "Kedvencek", "Favourites")
    val favSendTitle get() = t("Poslať obľúbené", "Kedvencek küldése", "Send favourites")
    val favFetchTitle get() = t("Stiahnuť obľúbené", "Kedvencek letöltése", "Get favourites")

    val favSendHint get() = t(
        "Zadaj MAC adresu a kľúč zariadenia, do ktorého chceš obľúbené poslať. Zariadenie sa pri ďalšom spustení opýta, či ich prevezme.",
        "Add meg annak az eszköznek a MAC címét és kulcsát, ahová a kedvenceket küldöd. Az eszköz a következő indításkor megkérdezi, átvegye-e őket.",
        "Enter the MAC address and key of the device to send the favourites to. It will ask on its next start whether to take them."
    )
    val favFetchHint get() = t(
        "Zadaj MAC adresu a kľúč zariadenia, z ktorého chceš obľúbené prevziať.",
        "Add meg annak az eszköznek a MAC címét és kulcsát, ahonnan a kedvenceket átveszed.",
        "Enter the MAC address and key of the device to take the favourites from."
    )
    val favWhere get() = t(
        "MAC a kľúč nájdeš na druhom zariadení v Nastaveniach.",
        "A MAC címet és a kulcsot a másik eszköz Beállításaiban találod.",
        "You will find the MAC and key in the other device's Settings."
    )
    val favOtherMac get() = t("MAC adresa druhého zariadenia", "A másik eszköz MAC címe", "MAC address of the other device")
    val favOtherKey get() = t("Kľúč druhého zariadenia", "A másik eszköz kulcsa", "Key of the other device")
    val favSendButton get() = t("Poslať", "Küldés", "Send")
    val favFetchButton get() = t("Stiahnuť", "Letöltés", "Get")
    val favWorking get() = t("Čakaj…", "Várj…", "Please wait…")
    /**
     * The format shown is text only; no MAC validation happens in this class.
     */
    val favBadMac get() = t(
        "MAC adresa má 12 znakov (0–9, A–F), napríklad 02:1A:79:3C:5E:B1.",
        "A MAC cím 12 karakter (0–9, A–F), például 02:1A:79:3C:5E:B1.",
        "The MAC address has 12 characters (0–9, A–F), e.g. 02:1A:79:3C:5E:B1."
    )

    /**
     * As with favBadMac, the stated key length is only text.
     */
    val favBadKey get() = t(
        "Kľúč má 8 znakov, napríklad 1234-5678.",
        "A kulcs 8 karakter, például 1234-5678.",
        "The key has 8 characters, e.g. 1234-5678."
    )
    val favNoFavorites get() = t(
        "Nemáš žiadne obľúbené kanály.",
        "Nincsenek kedvenc csatornáid.",
        "You have no favourite channels."
    )
    val favNotFound get() = t(
        "Zariadenie s touto MAC adresou a kľúčom sa nenašlo. Skontroluj ich.",
        "Ezzel a MAC címmel és kulccsal nem található eszköz. Ellenőrizd őket.",
        "No device with this MAC address and key was found. Please check them."
    )
    /**
     * Shown when the entered MAC matches this computer's own; the comparison happens outside this
     * class.
     */
    val favSelf get() = t(
        "Toto je MAC adresa tohto počítača. Zadaj MAC druhého zariadenia.",
        "Ez ennek a számítógépnek a MAC címe. Add meg a másik eszközét.",
        "This is this computer's MAC address. Enter the other device's MAC."
    )
    val favNoSnapshot get() = t(
        "Druhé zariadenie zatiaľ nemá uložené obľúbené. Otvor na ňom Arxon (najnovšiu verziu) a skús znova.",
        "A másik eszközön még nincsenek mentett kedvencek. Nyisd meg rajta az Arxont (legújabb verzió), és próbáld újra.",
        "The other device has no saved favourites yet. Open Arxon (latest version) on it and try again."
    )
    /**
     * The one-hour wait is literal text, unlike pinBlocked, which takes the minutes as an
     * argument.
     */
    val favTooMany get() = t(
        "Priveľa pokusov. Skús o hodinu.",
        "Túl sok próbálkozás. Próbáld egy óra múlva.",
        "Too many attempts. Try again in an hour."
    )
    /**
     * The count is inserted with a fixed plural word in each language, so it reads naturally for
     * larger counts.
     */
    fun favSent(n: Int) = t("Odoslané ($n kanálov). Druhé zariadenie sa pri najbližšom spustení opýta, či ich prevezme.",
        "Elküldve ($n csatorna). A másik eszköz a következő indításkor megkérdezi, átvegye-e őket.",
        "Sent ($n channels). The other device will ask on its next start whether to take them.")
    val favIncomingTitle get() = t("Prijaté obľúbené", "Kapott kedvencek", "Favourites received")
    /**
     * A from value that is empty or only whitespace selects the variant with no device name. Any
     * other value is inserted verbatim after the Slovak "zo zariadenia" or the English "the
     * device".
     */
    fun favIncomingText(n: Int, from: String) = if (from.isBlank())
        t("Prišlo $n obľúbených kanálov z iného zariadenia.", "$n kedvenc csatorna érkezett egy másik eszközről.", "$n favourite channels arrived from another device.")
    else t("Prišlo $n obľúbených kanálov zo zariadenia $from.", "$n kedvenc csatorna érkezett erről az eszközről: $from.", "$n favourite channels arrived from the device $from.")
    /**
     * Explains the difference between the replace and add choices offered by favReplace and
     * favAdd.
     */
    val favIncomingHint get() = t("Nahradiť = obľúbené budú presne také (aj poradie). Pridať = k tvojim sa pridajú chýbajúce kanály.",
        "Csere = a kedvencek pontosan ilyenek lesznek (sorrend is). Hozzáadás = a hiányzó csatornák hozzáadódnak.",
        "Replace = favourites will be exactly these (order too). Add = missing channels are added to yours.")
    val favReplace get() = t("Nahradiť", "Csere", "Replace")
    val favAdd get() = t("Pridať k mojim", "Hozzáadás", "Add to mine")
    val favCancel get() = t("Zrušiť", "Mégse", "Cancel")
    /**
     * Reports the resulting favourite count after applying.
     */
    fun favApplied(n: Int) = t("Hotovo – obľúbené kanály: $n.", "Kész – kedvenc csatornák: $n.", "Done – favourite channels: $n.")
    /**
     * The count is reported with a fixed plural word, like favSent.
     */
    fun favUnmatched(n: Int) = t("$n kanálov sa nedalo priradiť – tento playlist na tomto počítači nie je.",
        "$n csatornát nem lehetett hozzárendelni – ez a lista nincs ezen a számítógépen.",
        "$n channels could not be matched – that playlist is not on this computer.")
    val favEditTitle get() = t("Upraviť obľúbené", "Kedvencek szerkesztése", "Edit favourites")
    val favEditButton get() = t("Upraviť", "Szerkesztés", "Edit")
    /**
     * A single long sentence block per language. It describes multi-select and the move controls
     * whose labels are the favEdit properties below.
     */
    val favEditHint get() = t("Čísla 1, 2, 3… sú poradie obľúbených. Označ viac kanálov (Ctrl+klik, Shift+klik, Ctrl+A) a presuň ich naraz – ťahaním myšou, tlačidlami vpravo alebo Ctrl+šípkou. Vpravo pridáš kanály (dvojklik alebo Pridať). Zmeny sa uložia tlačidlom Uložiť.",
        "Az 1, 2, 3… számok a kedvencek sorrendje. Jelölj ki több csatornát (Ctrl+kattintás, Shift+kattintás, Ctrl+A), és helyezd át egyszerre – egérrel húzva, a gombokkal vagy Ctrl+nyíllal. Jobbra csatornákat adhatsz hozzá (dupla kattintás vagy Hozzáadás). A módosítások a Mentés gombbal mentődnek.",
        "Numbers 1, 2, 3… are the order of your favourites. Select several channels (Ctrl+click, Shift+click, Ctrl+A) and move them at once – drag with the mouse, use the buttons or Ctrl+arrow. Add channels on the right (double-click or Add). Changes are saved with Save.")
    val favEditUp get() = t("Hore", "Fel", "Up")
    val favEditDown get() = t("Dole", "Le", "Down")
    val favEditTop get() = t("Na začiatok", "Az elejére", "To top")
    val favEditBottom get() = t("Na koniec", "A végére", "To bottom")
    val favEditToPos get() = t("Na pozíciu…", "Pozícióra…", "To position…")

    /**
     * n is the upper bound shown to the user, so favEditToPosAsk(12) displays "(1 – 12)". Range
     * checking of the answer is not done here.
     */
    fun favEditToPosAsk(n: Int) = t("Na ktoré miesto presunúť označené kanály? (1 – $n)",
        "Melyik helyre kerüljenek a kijelölt csatornák? (1 – $n)",
        "Move the selected channels to which position? (1 – $n)")
    val favEditRemove get() = t("Odobrať", "Eltávolítás", "Remove")
    val favEditAdd get() = t("Pridať do obľúbených", "Hozzáadás a kedvencekhez", "Add to favourites")
    val favEditAllChannels get() = t("Všetky kanály", "Összes csatorna", "All channels")
    val favEditSave get() = t("Uložiť", "Mentés", "Save")
    val favEditMissing get() = t("nie je v zozname", "nincs a listában", "not in the list")
    /**
     * The number follows a lowercase word and a colon, e.g. "channels: 5".
     */
    fun favEditCount(n: Int) = t("kanálov: $n", "csatorna: $n", "channels: $n")

    /** Locale zodpovedajúci zvolenému jazyku menu. */
    val locale get() = when (lang) {
        // Slovak and Hungarian are built from language tags, giving locales with a language only
        // and no country.
        Lang.SK -> Locale.forLanguageTag("sk")
        Lang.HU -> Locale.forLanguageTag("hu")
        // English uses the predefined Locale.ENGLISH constant, likewise without a country.
        Lang.EN -> Locale.ENGLISH
    }

    // --- EPG – televízny program v mriežke ---
    val guide get() = t("TV program", "Műsorújság", "TV guide")
    val today get() = t("Dnes", "Ma", "Today")
    val yesterday get() = t("Včera", "Tegnap", "Yesterday")
    val tomorrow get() = t("Zajtra", "Holnap", "Tomorrow")
    val guideWatch get() = t("Sledovať", "Nézés", "Watch")
    val guidePlayArchive get() = t("Prehrať z archívu", "Lejátszás archívumból", "Play from archive")
    val guideRemind get() = t("Pripomenúť", "Emlékeztető", "Remind me")
    val guideCancelReminder get() = t("Zrušiť pripomienku", "Emlékeztető törlése", "Cancel reminder")
    val guideNoArchive get() = t("v archíve nie je", "nincs az archívumban", "not in the archive")
    /**
     * Summarises the guide's mouse and keyboard controls; the middle dots separate groups of
     * actions.
     */
    val guideHint get() = t(
        "Dvojklik / Enter: sledovať · prehrať z archívu · pripomenúť  ·  šípky, PgUp/PgDn, koliesko (Shift = čas), Home = teraz",
        "Dupla kattintás / Enter: nézés · archívum · emlékeztető  ·  nyilak, PgUp/PgDn, görgő (Shift = idő), Home = most",
        "Double-click / Enter: watch · play from archive · remind  ·  arrows, PgUp/PgDn, wheel (Shift = time), Home = now"
    )

    val reminderTitle get() = t("Začína program", "Kezdődik a műsor", "Show is starting")
    val reminderSwitch get() = t("Prepnúť na kanál", "Átkapcsolás a csatornára", "Switch to the channel")
    /**
     * Explains why the guide may be empty: its data is still loading or the playlist has none.
     */
    val guideOnlyEpg get() = t(
        "TV program potrebuje program (EPG) playlistu – zatiaľ sa načítava alebo ho playlist nemá.",
        "A műsorújsághoz a lista műsora (EPG) kell – még töltődik, vagy a listának nincs.",
        "The TV guide needs the playlist's programme (EPG) – it is still loading or the playlist has none."
    )
    val scanToPair get() = t("Naskenuj mobilom", "Olvasd be telefonnal", "Scan with your phone")

    // --- rodičovský zámok ---
    val sectionParental get() = t("Rodičovský zámok", "Szülői zár", "Parental lock")
    /**
     * Same text in every language, as with ok below.
     */
    val pinRow get() = t("PIN", "PIN", "PIN")
    val pinNotSet get() = t("nenastavený", "nincs beállítva", "not set")
    val pinIsSet get() = t("nastavený", "beállítva", "set")
    val pinSetButton get() = t("Nastaviť PIN", "PIN beállítása", "Set PIN")
    val pinChangeButton get() = t("Zmeniť PIN", "PIN módosítása", "Change PIN")
    val pinClearButton get() = t("Zrušiť PIN", "PIN törlése", "Remove PIN")
    val lockNow get() = t("Zamknúť teraz", "Zárolás most", "Lock now")
    val lockNowHint get() = t("Inak ostane odomknuté do zatvorenia aplikácie",
        "Különben az alkalmazás bezárásáig nyitva marad",
        "Otherwise it stays unlocked until the app is closed")
    val pinEnter get() = t("Zadaj PIN", "Add meg a PIN-t", "Enter PIN")
    val pinNew get() = t("Nový PIN (4 číslice)", "Új PIN (4 számjegy)", "New PIN (4 digits)")
    val pinRepeat get() = t("Zopakuj nový PIN", "Ismételd meg az új PIN-t", "Repeat the new PIN")
    val pinMismatch get() = t("PIN sa nezhoduje, skús znova.", "A PIN nem egyezik, próbáld újra.", "PINs do not match, try again.")
    val pinFormat get() = t("PIN má 4 číslice.", "A PIN 4 számjegyből áll.", "The PIN has 4 digits.")
    /**
     * The remaining attempt count is inserted as given.
     */
    fun pinWrong(left: Int) = t("Nesprávny PIN – zostáva $left", "Hibás PIN – még $left", "Wrong PIN – $left left")
    /**
     * The wait time in minutes comes from the caller and is shown with an abbreviated unit.
     */
    fun pinBlocked(min: Int) = t("Priveľa pokusov – skús o $min min.", "Túl sok próbálkozás – próbáld $min perc múlva.", "Too many attempts – try again in $min min.")
    val ok get() = t("OK", "OK", "OK")

    // --- správa kanálov: skupiny a kanály (skrývanie, zámky) ---
    val manageChannels get() = t("Skupiny a kanály", "Csoportok és csatornák", "Groups and channels")
    val manageEdit get() = t("Upraviť…", "Szerkesztés…", "Edit…")
    /**
     * When both counts are zero a single phrase is returned. Otherwise listOfNotNull keeps only
     * the parts whose count is above zero and joins them with ", ". Example: (2, 1) gives "hidden:
     * 2, locked: 1" and (3, 0) gives "hidden: 3". A negative count is never listed, so (-1, 0)
     * gives an empty string.
     */
    fun manageValue(hidden: Int, locked: Int) = if (hidden == 0 && locked == 0)
        t("všetko zobrazené", "minden látható", "all shown")
    else listOfNotNull(
        if (hidden > 0) t("skryté: $hidden", "rejtett: $hidden", "hidden: $hidden") else null,
        if (locked > 0) t("zamknuté: $locked", "zárolt: $locked", "locked: $locked") else null
    ).joinToString(", ")

    /**
     * Describes the rule that hidden items stay in favourites and locked ones need the PIN; the
     * rule itself is applied elsewhere.
     */
    val manageHint get() = t(
        "Skryté skupiny a kanály nie sú v zoznamoch ani vo Všetkých kanáloch (Obľúbené ostávajú). Zamknuté sa zobrazia až po zadaní PIN-u.",
        "Az elrejtett csoportok és csatornák nem jelennek meg a listákban és az Összes csatornában (a Kedvencek maradnak). A zároltak csak a PIN megadása után láthatók.",
        "Hidden groups and channels are not in the lists or in All channels (Favourites stay). Locked ones appear only after entering the PIN."
    )
    val colGroup get() = t("Skupina", "Csoport", "Group")
    val colChannel get() = t("Kanál", "Csatorna", "Channel")
    val colCount get() = t("Kanály", "Csatornák", "Channels")
    val colHide get() = t("Skryť", "Elrejtés", "Hide")
    val colLock get() = t("Zamknúť", "Zárolás", "Lock")
    val showAllHidden get() = t("Zobraziť všetko", "Minden megjelenítése", "Show everything")
    val hideChannel get() = t("Skryť kanál", "Csatorna elrejtése", "Hide channel")
    val lockChannel get() = t("Zamknúť kanál PIN-om", "Csatorna zárolása PIN-nel", "Lock channel with PIN")
    val unlockChannel get() = t("Odomknúť kanál", "Csatorna feloldása", "Unlock channel")
    val hideGroup get() = t("Skryť skupinu", "Csoport elrejtése", "Hide group")
    val lockGroup get() = t("Zamknúť skupinu PIN-om", "Csoport zárolása PIN-nel", "Lock group with PIN")
    val unlockGroup get() = t("Odomknúť skupinu", "Csoport feloldása", "Unlock group")
    val rulesLockNeedsPin get() = t(
        "Zámky platia, keď je nastavený rodičovský PIN (Nastavenia → Rodičovský zámok).",
        "A zárolás akkor érvényes, ha be van állítva a szülői PIN (Beállítások → Szülői zár).",
        "Locks apply when a parental PIN is set (Settings → Parental lock)."
    )
    val lockedGroupInfo get() = t(
        "Skupina je zamknutá – klikni na ňu a zadaj PIN.",
        "A csoport zárolva – kattints rá, és add meg a PIN-t.",
        "The group is locked – click it and enter the PIN."
    )

    /**
     * Short suffix for the buffer setting saying it grows on its own.
     */
    val bufferAdaptive get() = t("pri výpadkoch sa sám zväčší", "kimaradáskor magától nő", "grows by itself on dropouts")
    val sectionAccount get() = t("Účet a zariadenie", "Fiók és eszköz", "Account and device")
    val adultChannels get() = t(
        "Zobraziť kanály a filmy 18+", "18+ csatornák és filmek megjelenítése", "Show 18+ channels and movies"
    )

    /**
     * Maps a three-letter code to its display name in the menu language. Any code without a branch
     * is returned unchanged, e.g. "fra" stays "fra". Every code in AUDIO_LANGS has a branch here.
     */
    fun audioLangName(code: String): String = when (code) {
        "slk" -> t("Slovenčina", "Szlovák", "Slovak")
        "ces" -> t("Čeština", "Cseh", "Czech")
        "eng" -> t("Angličtina", "Angol", "English")
        "hun" -> t("Maďarčina", "Magyar", "Hungarian")
        "ger" -> t("Nemčina", "Német", "German")
        "pol" -> t("Poľština", "Lengyel", "Polish")
        else -> code
    }

    /**
     * Holds language data that does not depend on an instance, so it can be used before a Strings
     * exists.
     */
    companion object {
        /** Kódy jazykov zvukových stôp. */
        val AUDIO_LANGS = listOf("slk", "ces", "hun", "eng", "ger", "pol")

        /**
         * Reads only the language part of the JVM default locale. "hu" gives HU, and every other
         * value, including "cs", "sk" and English, gives SK, so EN is never returned.
         */
        fun defaultLang(): Lang =
            when (Locale.getDefault().language) {
                "cs" -> Lang.SK
                "hu" -> Lang.HU
                "sk" -> Lang.SK
                else -> Lang.SK
            }

    }
}
