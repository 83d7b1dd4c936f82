#!/usr/bin/env python3
"""A plain stand-in for an IPTV provider's Xtream-style API (player_api.php, get.php, xmltv.php).

Not a real provider: a small local replacement written from the program's own calls.
Start it:   python3 stubs/provider.py 8781
            (optional: --catalog FILE, --live FILE.ts --live-seconds N, --film FILE.mp4)
Accounts (demo/demo; trial/trial, a trial; old/old, lapsed), categories, channels, films and
series come from provider_catalog.json beside this file; the guide and the catch-up lists are made
from it around the current time. Every live, timeshift, film and episode path serves a small real video. Unless given
with --live / --film, the two files are made on first start next to this file with ffmpeg:
  ffmpeg -y -f lavfi -i testsrc2=size=320x180:rate=25 -f lavfi -i sine=frequency=440:sample_rate=48000 \
    -t 10 -c:v libx264 -preset veryfast -pix_fmt yuv420p -g 25 -c:a aac -b:a 64k \
    -metadata:s:a:0 language=slk -f mpegts stubs/provider_live.ts
  (the same with -t 60 ... -movflags +faststart -f mp4 stubs/provider_film.mp4 for films and episodes)
Live and timeshift streams loop the .ts file (through ffmpeg -re -stream_loop -1 -c copy when
ffmpeg is there, so the timestamps keep running); films and episodes serve the .mp4 with HTTP Range.
"""
import argparse, base64, datetime, json, os, shutil, struct, subprocess, sys, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit
from xml.sax.saxutils import escape, quoteattr
try:
    from zoneinfo import ZoneInfo
except ImportError:  # Python < 3.9
    ZoneInfo = None

HERE = os.path.dirname(os.path.abspath(__file__))
VIDEO = {  # file -> (seconds, extra ffmpeg output options)
    "provider_live.ts": (10, ["-f", "mpegts"]),
    "provider_film.mp4": (60, ["-movflags", "+faststart", "-f", "mp4"]),
}
SLOTS = [30, 60, 45, 90, 30, 60, 120, 45]  # programme lengths in minutes, cycled per channel and day
IMAGE_SIZES = {"logo": (128, 128), "poster": (200, 300), "backdrop": (640, 360), "still": (320, 180)}


def make_video(path, seconds, extra):
    cmd = ["ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc2=size=320x180:rate=25",
           "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000", "-t", str(seconds),
           "-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p", "-g", "25",
           "-c:a", "aac", "-b:a", "64k", "-metadata:s:a:0", "language=slk"] + extra + [path + ".part"]
    print("making", path, flush=True)
    subprocess.run(cmd, check=True)
    os.replace(path + ".part", path)


def png(kind, key):
    """A plain poster / logo picture: a vertical colour gradient with a band, coloured by its name."""
    w, h = IMAGE_SIZES[kind]
    c = zlib.crc32(f"{kind}/{key}".encode())
    a, b = (c & 255, c >> 8 & 255, c >> 16 & 255), (c >> 24 & 255, 40, 90)
    rows = []
    for y in range(h):
        t = y / max(h - 1, 1)
        rgb = bytes(int(a[i] * (1 - t) + b[i] * t) for i in range(3))
        if 0.62 < t < 0.78:
            rgb = bytes(255 - v for v in rgb)
        rows.append(b"\0" + rgb * w)
    chunk = lambda tag, data: struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b""))


class Provider:
    def __init__(self, opts):
        self.opts = opts
        with open(opts.catalog, encoding="utf-8") as f:
            self.cat = json.load(f)
        try:
            self.tz = ZoneInfo(self.cat.get("timezone", "UTC"))
        except Exception:
            self.tz = datetime.timezone.utc
        self.tzname = self.cat.get("timezone", "UTC") if self.tz is not datetime.timezone.utc else "UTC"
        self.channels = {str(c["id"]): c for c in self.cat["channels"]}
        self.movies = {str(m["id"]): m for m in self.cat["movies"]}
        self.series = {str(s["id"]): s for s in self.cat["series"]}
        self.episodes = {eid: (s, n, i, t) for s in self.cat["series"] for n, i, t, eid in self.eps(s)}
        self.images = {}

    def account(self, q):
        return next((a for a in self.cat["accounts"]
                     if a["username"] == q.get("username") and a["password"] == q.get("password")), None)

    @staticmethod
    def eps(s):
        for season, titles in s["seasons"].items():
            for i, title in enumerate(titles, 1):
                yield int(season), i, title, f"{s['id']}{int(season):02d}{i:02d}"

    # ---- guide, made from the catalogue around now --------------------------------------------
    def programmes(self, ch, frm, to):
        """Programmes of channel ch overlapping [frm, to): each local day is filled from midnight."""
        shows = ch.get("shows") or self.cat["shows"]
        day = datetime.datetime.fromtimestamp(frm, self.tz).date()
        while True:
            start = int(datetime.datetime(day.year, day.month, day.day, tzinfo=self.tz).timestamp())
            if start >= to:
                return
            nxt = day + datetime.timedelta(days=1)
            end = int(datetime.datetime(nxt.year, nxt.month, nxt.day, tzinfo=self.tz).timestamp())
            k, d, t = 0, day.toordinal(), start
            while t < end:
                stop = min(t + 60 * SLOTS[(k + d + ch["id"]) % len(SLOTS)], end)
                if stop > frm and t < to:
                    title = shows[(3 * d + k) % len(shows)]
                    yield t, stop, title, f"{title} – {ch['name']}, {self.local(t, '%d.%m. %H:%M')}."
                t, k = stop, k + 1
            day = nxt

    def local(self, ts, fmt):
        return datetime.datetime.fromtimestamp(ts, self.tz).strftime(fmt)

    def epg_id(self, ch):
        return ch.get("epg") or f"ch{ch['id']}"

    # ---- player_api.php ---------------------------------------------------------------------------
    def api(self, q, base, port):
        acc = self.account(q)
        if not acc:
            return {"user_info": {"auth": 0}}
        now = int(time.time())
        exp = now + int(acc.get("days_left", 30)) * 86400
        status = acc.get("status", "Active") if exp > now else "Expired"
        action = q.get("action", "")
        if not action:
            return {"user_info": {"username": acc["username"], "password": acc["password"], "message": "",
                                  "auth": 1, "status": status, "exp_date": str(exp),
                                  "is_trial": str(acc.get("is_trial", 0)), "active_cons": "0",
                                  "created_at": str(now - 90 * 86400),
                                  "max_connections": str(acc.get("max_connections", 1)),
                                  "allowed_output_formats": ["m3u8", "ts"]},
                    "server_info": {"url": "127.0.0.1", "port": str(port), "https_port": "", "server_protocol": "http",
                                    "rtmp_port": "", "timezone": self.tzname, "timestamp_now": now,
                                    "time_now": self.local(now, "%Y-%m-%d %H:%M:%S")}}
        if status != "Active":
            return []
        cid = q.get("category_id")
        pick = lambda items: [x for x in items if not cid or x["category"] == cid]
        img = lambda kind, key: f"{base}/images/{kind}/{key}.png"
        cats = lambda key: [{"category_id": c["id"], "category_name": c["name"], "parent_id": 0} for c in self.cat[key]]
        if action == "get_live_categories":
            return cats("live_categories")
        if action == "get_vod_categories":
            return cats("vod_categories")
        if action == "get_series_categories":
            return cats("series_categories")
        if action == "get_live_streams":
            return [{"num": i, "name": c["name"], "stream_type": "live", "stream_id": c["id"],
                     "stream_icon": img("logo", c["id"]), "epg_channel_id": c.get("epg"),
                     "added": str(now - 200 * 86400), "category_id": c["category"], "custom_sid": "",
                     "tv_archive": 1 if c.get("archive_days") else 0, "direct_source": "",
                     "tv_archive_duration": c.get("archive_days", 0)}
                    for i, c in enumerate(pick(self.cat["channels"]), 1)]
        if action == "get_vod_streams":
            return [{"num": i, "name": m["name"], "stream_type": "movie", "stream_id": m["id"],
                     "stream_icon": img("poster", m["id"]), "rating": m["rating"],
                     "rating_5based": round(float(m["rating"]) / 2, 1), "added": str(now - m["days_ago"] * 86400),
                     "category_id": m["category"], "container_extension": "mp4", "custom_sid": "", "direct_source": ""}
                    for i, m in enumerate(pick(self.cat["movies"]), 1)]
        if action == "get_vod_info":
            m = self.movies.get(q.get("vod_id", ""))
            if not m:
                return {"info": [], "movie_data": []}
            secs = m["minutes"] * 60
            return {"info": {"name": m["name"], "movie_image": img("poster", m["id"]),
                             "backdrop_path": [img("backdrop", m["id"])], "tmdb_id": "", "youtube_trailer": "",
                             "genre": m["genre"], "plot": m["plot"], "cast": m["cast"], "director": m["director"],
                             "rating": m["rating"], "releasedate": m["released"], "duration_secs": secs,
                             "duration": time.strftime("%H:%M:%S", time.gmtime(secs)), "bitrate": 0},
                    "movie_data": {"stream_id": m["id"], "name": m["name"], "added": str(now - m["days_ago"] * 86400),
                                   "category_id": m["category"], "container_extension": "mp4",
                                   "custom_sid": "", "direct_source": ""}}
        if action in ("get_series", "get_series_info"):
            def info(s):
                return {"name": s["name"], "cover": img("poster", f"s{s['id']}"), "plot": s["plot"], "cast": s["cast"],
                        "director": s["director"], "genre": s["genre"], "releaseDate": s["released"],
                        "last_modified": str(now - s["days_ago"] * 86400), "rating": s["rating"],
                        "rating_5based": round(float(s["rating"]) / 2, 1), "youtube_trailer": "",
                        "backdrop_path": [img("backdrop", f"s{s['id']}")], "episode_run_time": str(s["minutes"]),
                        "category_id": s["category"]}
            if action == "get_series":
                return [dict(num=i, series_id=s["id"], **info(s)) for i, s in enumerate(pick(self.cat["series"]), 1)]
            s = self.series.get(q.get("series_id", ""))
            if not s:
                return {"seasons": [], "info": [], "episodes": []}
            eps, secs = {}, s["minutes"] * 60
            for season, i, title, eid in self.eps(s):
                eps.setdefault(str(season), []).append({
                    "id": eid, "episode_num": i, "title": f"{s['name']} - S{season:02d}E{i:02d} - {title}",
                    "container_extension": "mp4", "custom_sid": "", "added": str(now - s["days_ago"] * 86400),
                    "season": season, "direct_source": "",
                    "info": {"movie_image": img("still", eid), "plot": f"{title}. {s['plot']}",
                             "duration_secs": secs, "duration": time.strftime("%H:%M:%S", time.gmtime(secs)),
                             "releasedate": s["released"], "rating": s["rating"]}})
            seasons = [{"season_number": int(n), "name": f"Séria {n}", "episode_count": len(e), "id": int(n),
                        "air_date": s["released"], "cover": img("poster", f"s{s['id']}")} for n, e in eps.items()]
            return {"seasons": seasons, "info": info(s), "episodes": eps}
        if action == "get_simple_data_table":
            ch = self.channels.get(q.get("stream_id", ""))
            if not ch:
                return {"epg_listings": []}
            days = ch.get("archive_days", 0)
            b64 = lambda s: base64.b64encode(s.encode()).decode()
            return {"epg_listings": [
                {"id": str(start), "epg_id": str(ch["id"]), "title": b64(title), "lang": "sk",
                 "start": self.local(start, "%Y-%m-%d %H:%M:%S"), "end": self.local(stop, "%Y-%m-%d %H:%M:%S"),
                 "description": b64(desc), "channel_id": self.epg_id(ch),
                 "start_timestamp": str(start), "stop_timestamp": str(stop),
                 "now_playing": 1 if start <= now < stop else 0,
                 "has_archive": 1 if days and stop <= now and start >= now - days * 86400 else 0}
                for start, stop, title, desc in self.programmes(ch, now - max(days, 1) * 86400, now + 86400)]}
        return []

    # ---- get.php / xmltv.php --------------------------------------------------------------------
    def m3u(self, q, base):
        u, p = quote(q["username"]), quote(q["password"])
        names = {c["id"]: c["name"] for k in ("live_categories", "vod_categories", "series_categories") for c in self.cat[k]}
        out = [f'#EXTM3U url-tvg="{base}/xmltv.php?username={u}&password={p}"']
        for c in self.cat["channels"]:
            out += [f'#EXTINF:-1 tvg-id="{c.get("epg") or ""}" tvg-name="{c["name"]}" tvg-logo="{base}/images/logo/{c["id"]}.png" '
                    f'group-title="{names.get(c["category"], "")}",{c["name"]}', f"{base}/live/{u}/{p}/{c['id']}.ts"]
        for m in self.cat["movies"]:
            out += [f'#EXTINF:-1 tvg-name="{m["name"]}" group-title="{names.get(m["category"], "")}",{m["name"]}',
                    f"{base}/movie/{u}/{p}/{m['id']}.mp4"]
        for s in self.cat["series"]:
            for season, i, title, eid in self.eps(s):
                out += [f'#EXTINF:-1 group-title="{names.get(s["category"], "")}",{s["name"]} S{season:02d}E{i:02d}',
                        f"{base}/series/{u}/{p}/{eid}.mp4"]
        return "\n".join(out) + "\n"

    def xmltv(self, base):
        now, fmt = int(time.time()), "%Y%m%d%H%M%S %z"
        out = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="provider stand-in">']
        for c in self.cat["channels"]:
            out.append(f'<channel id={quoteattr(self.epg_id(c))}><display-name>{escape(c["name"])}</display-name>'
                       f'<icon src="{base}/images/logo/{c["id"]}.png"/></channel>')
        for c in self.cat["channels"]:
            for start, stop, title, desc in self.programmes(c, now - 86400, now + 2 * 86400):
                out.append(f'<programme start="{self.local(start, fmt)}" stop="{self.local(stop, fmt)}" '
                           f'channel={quoteattr(self.epg_id(c))}><title lang="sk">{escape(title)}</title>'
                           f'<desc lang="sk">{escape(desc)}</desc></programme>')
        return "\n".join(out + ["</tv>"]) + "\n"

    def timeshift_ok(self, ch, minutes, start):
        try:
            t = datetime.datetime.strptime(start, "%Y-%m-%d:%H-%M").replace(tzinfo=self.tz).timestamp()
        except ValueError:
            return False
        days = ch.get("archive_days", 0)
        return minutes.isdigit() and days > 0 and time.time() - days * 86400 - 3600 <= t <= time.time()


def make_handler(prov):
    class Handler(BaseHTTPRequestHandler):
        def send(self, code, body, ctype, extra=()):
            self.send_response(code)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
            for k, v in extra:
                self.send_header(k, v)
            self.end_headers()
            if self.command != "HEAD":
                self.wfile.write(body)

        def do_GET(self):
            u = urlsplit(self.path)
            q = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
            base = f"http://{self.headers.get('Host') or '127.0.0.1:%d' % prov.opts.port}"
            parts = u.path.strip("/").split("/")
            try:
                if u.path.endswith("/player_api.php"):
                    body = json.dumps(prov.api(q, base, prov.opts.port), ensure_ascii=False).encode()
                    return self.send(200, body, "application/json; charset=utf-8")
                if u.path.endswith(("/get.php", "/xmltv.php")):
                    if not prov.account(q):
                        return self.send(401, b"", "text/plain")
                    if u.path.endswith("/get.php"):
                        return self.send(200, prov.m3u(q, base).encode(), "audio/x-mpegurl; charset=utf-8")
                    return self.send(200, prov.xmltv(base).encode(), "application/xml; charset=utf-8")
                if parts[0] == "images" and len(parts) == 3 and parts[1] in IMAGE_SIZES:
                    key = (parts[1], parts[2].rsplit(".", 1)[0])
                    data = prov.images.get(key) or prov.images.setdefault(key, png(*key))
                    return self.send(200, data, "image/png")
                if parts[0] in ("live", "movie", "series", "timeshift") and len(parts) >= 4:
                    return self.stream(parts)
            except (BrokenPipeError, ConnectionResetError):
                return
            self.send(404, b"not found\n", "text/plain")

        do_HEAD = do_GET

        def stream(self, parts):
            kind, user, pwd, sid = parts[0], parts[1], parts[2], parts[-1].rsplit(".", 1)[0]
            if not prov.account({"username": user, "password": pwd}):
                return self.send(401, b"", "text/plain")
            if kind == "movie" and sid in prov.movies or kind == "series" and sid in prov.episodes:
                return self.film()
            ch = prov.channels.get(sid)
            if not ch or kind == "timeshift" and (len(parts) != 6 or not prov.timeshift_ok(ch, parts[3], parts[4])):
                return self.send(404, b"", "text/plain")
            self.send_response(200)  # live / catch-up: the short .ts clip, looped until the player hangs up
            self.send_header("Content-Type", "video/mp2t")
            self.end_headers()
            if self.command == "HEAD":
                return
            if shutil.which("ffmpeg"):  # ffmpeg loops it at its own pace with running timestamps
                p = subprocess.Popen(["ffmpeg", "-loglevel", "error", "-re", "-stream_loop", "-1", "-i", prov.opts.live,
                                      "-c", "copy", "-f", "mpegts", "-"], stdout=subprocess.PIPE)
                try:
                    while chunk := os.read(p.stdout.fileno(), 1 << 16):
                        self.wfile.write(chunk)
                finally:
                    p.kill()
                    p.wait()
                return
            with open(prov.opts.live, "rb") as f:
                clip = f.read()
            rate, sent, t0 = len(clip) / prov.opts.live_seconds, 0, time.time()
            while True:  # without ffmpeg: the bytes again and again, paced at the clip's rate, 3 s ahead
                for i in range(0, len(clip), 188 * 64):
                    ahead = sent - rate * (time.time() - t0 + 3)
                    if ahead > 0:
                        time.sleep(ahead / rate)
                    self.wfile.write(clip[i:i + 188 * 64])
                    sent += len(clip[i:i + 188 * 64])

        def film(self):
            path = prov.opts.film
            size = os.path.getsize(path)
            a, b, code = 0, size - 1, 200
            rng = self.headers.get("Range", "")
            if rng.startswith("bytes="):
                lo, _, hi = rng[6:].split(",")[0].strip().partition("-")
                if lo:
                    a, b = int(lo), min(int(hi), size - 1) if hi else size - 1
                elif hi:
                    a = max(size - int(hi), 0)
                if a > b or a >= size:
                    return self.send(416, b"", "text/plain", [("Content-Range", f"bytes */{size}")])
                code = 206
            self.send_response(code)
            self.send_header("Content-Type", "video/mp4")
            self.send_header("Accept-Ranges", "bytes")
            self.send_header("Content-Length", str(b - a + 1))
            if code == 206:
                self.send_header("Content-Range", f"bytes {a}-{b}/{size}")
            self.end_headers()
            if self.command == "HEAD":
                return
            with open(path, "rb") as f:
                f.seek(a)
                left = b - a + 1
                while left > 0:
                    chunk = f.read(min(left, 1 << 16))
                    if not chunk:
                        break
                    self.wfile.write(chunk)
                    left -= len(chunk)

        def log_message(self, fmt, *args):
            sys.stderr.write(f"{time.strftime('%H:%M:%S')} {self.command} {self.path.split('?')[0]} {args[1] if len(args) > 1 else ''}\n")

    return Handler


def main():
    ap = argparse.ArgumentParser(description="Stand-in for an IPTV provider's Xtream-style API.")
    ap.add_argument("port", type=int)
    ap.add_argument("--catalog", default=os.path.join(HERE, "provider_catalog.json"))
    ap.add_argument("--live", help=".ts file served for live and timeshift (default: made with ffmpeg)")
    ap.add_argument("--live-seconds", type=float, default=VIDEO["provider_live.ts"][0],
                    help="length of the --live clip (paces it when ffmpeg is absent)")
    ap.add_argument("--film", help=".mp4 file served for films and episodes (default: made with ffmpeg)")
    opts = ap.parse_args()
    for attr, name in (("live", "provider_live.ts"), ("film", "provider_film.mp4")):
        if not getattr(opts, attr):
            setattr(opts, attr, os.path.join(HERE, name))
            if not os.path.exists(getattr(opts, attr)):
                make_video(getattr(opts, attr), *VIDEO[name])
    server = ThreadingHTTPServer(("127.0.0.1", opts.port), make_handler(Provider(opts)))
    print(f"provider stand-in on http://127.0.0.1:{opts.port} (catalogue: {opts.catalog})", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
