#!/usr/bin/env python3
"""A plain stand-in for the vendor's portal (POST api.php, form-encoded, action=<name>).

Not the real service: a small local replacement written from the program's own calls.
Start it:   python3 stubs/portal.py 8780
            (optional: --version-code 10702 --version-name 1.7.2 --notes "..." --min-version 0
             --installer /path/to/installer, to offer an update; --playlists FILE; --state FILE)
Point the program at it:   ARXON_PORTAL=http://127.0.0.1:8780 java -jar target/arxon-player-1.0.jar
Playlists (what a person would add on the portal's website) come from portal_playlists.json beside
this file, read again on every call: "all" lists those every device gets, "devices" maps a MAC to its
own. Add one from the shell (also while the program waits on its pairing screen):
            python3 stubs/portal.py add [--playlists FILE] all|MAC NAME URL [USERNAME PASSWORD]
(with a username and password it is an XTREAM playlist, without them an M3U_URL one).
Devices, favourites and casts are kept in portal_state.json beside this file; delete it to start
afresh. The licence check always refuses (valid:false, `until` in the past).
"""
import argparse, datetime, hashlib, json, os, random, sys, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
NOT_REGISTERED = "Zariadenie nie je zaregistrované – spusti aplikáciu znova."


class Refusal(Exception):
    def __init__(self, reason, error):
        super().__init__(error)
        self.reason, self.error = reason, error


def norm_mac(raw):
    h = "".join(c for c in (raw or "").upper() if c in "0123456789ABCDEF")
    return ":".join(h[i:i + 2] for i in range(0, 12, 2)) if len(h) == 12 else None


def norm_key(raw):
    k = "".join(c for c in (raw or "").upper() if c.isalnum())
    return k if len(k) == 8 else None


# ---- playlists file ----------------------------------------------------------------------------

def read_playlists(path):
    try:
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    except FileNotFoundError:
        return {"all": [], "devices": {}}


def playlists_for(path, mac):
    data = read_playlists(path)
    own = [v for k, v in data.get("devices", {}).items() if norm_mac(k) == mac]
    out = []
    for p in (own[0] if own else []) + data.get("all", []):
        pid = p.get("id") or zlib.crc32(f"{p.get('type')}|{p.get('url')}|{p.get('username')}".encode()) & 0x7FFFFFFF
        out.append({"id": pid, "type": p.get("type", "M3U_URL"), "name": p.get("name", ""),
                    "url": p.get("url", ""), "username": p.get("username", ""), "password": p.get("password", "")})
    return out


def add_playlist(path, argv):
    if len(argv) not in (3, 5):
        sys.exit("usage: portal.py add [--playlists FILE] all|MAC NAME URL [USERNAME PASSWORD]")
    who, name, url = argv[:3]
    data = read_playlists(path)
    data.setdefault("all", []); data.setdefault("devices", {})
    if who == "all":
        target = data["all"]
    else:
        mac = norm_mac(who) or sys.exit(f"not a MAC address: {who}")
        target = data["devices"].setdefault(mac, [])
    used = [p.get("id", 0) for p in data["all"] + [p for l in data["devices"].values() for p in l]]
    entry = {"id": max(used, default=0) + 1, "type": "XTREAM" if len(argv) == 5 else "M3U_URL",
             "name": name, "url": url, "username": argv[3] if len(argv) == 5 else "",
             "password": argv[4] if len(argv) == 5 else ""}
    target.append(entry)
    with open(path, "w", encoding="utf-8") as f:
        json.dump(data, f, ensure_ascii=False, indent=2)
    print(f"added for {who}: {json.dumps(entry, ensure_ascii=False)}")


# ---- the portal ----------------------------------------------------------------------------------

class Portal:
    def __init__(self, opts):
        self.opts, self.lock = opts, threading.Lock()
        self.st = {"devices": {}, "links": [], "codes": {}}
        if opts.state and os.path.exists(opts.state):
            with open(opts.state, encoding="utf-8") as f:
                self.st.update(json.load(f))
        self.hits = {}  # (mac, kind) -> recent attempt times, for the "limit" answers

    def save(self):
        if self.opts.state:
            with open(self.opts.state + ".tmp", "w", encoding="utf-8") as f:
                json.dump(self.st, f, ensure_ascii=False, indent=1)
            os.replace(self.opts.state + ".tmp", self.opts.state)

    def handle(self, action, f, host):
        with self.lock:
            fn = getattr(self, "a_" + action, None)
            if fn is None:
                raise Refusal("action", f"Neznáma akcia: {action}")
            out = fn(f, host) or {}
            self.save()
            return out

    # helpers
    def device(self, f):
        mac, key = norm_mac(f.get("mac")), norm_key(f.get("key"))
        d = self.st["devices"].get(mac)
        if not d or d["key"] != key:
            raise Refusal("not_registered", NOT_REGISTERED)
        return mac, d

    def other(self, mac, key):
        d = self.st["devices"].get(norm_mac(mac))
        return d if d and d["key"] == norm_key(key) else None

    def limit(self, mac, kind, most, window=3600):
        now = time.time()
        recent = [t for t in self.hits.get((mac, kind), []) if now - t < window]
        self.hits[(mac, kind)] = recent + [now]
        if len(recent) >= most:
            raise Refusal("limit", "Priveľa pokusov. Skús to neskôr.")

    def online(self, mac):
        d = self.st["devices"].get(mac)
        return bool(d and d.get("on", True) and time.time() - d.get("seen", 0) < 20)

    @staticmethod
    def tv_id(mac):
        return "tv" + hashlib.sha1(mac.encode()).hexdigest()[:10]

    def tv(self, mac):
        d = self.st["devices"][mac]
        return {"id": self.tv_id(mac), "name": d.get("name") or "TV", "online": self.online(mac)}

    # device, playlists, licence, version
    def a_register(self, f, host):
        mac, key = norm_mac(f.get("mac")), norm_key(f.get("key"))
        if not mac or not key:
            raise Refusal("bad", "Chýba MAC adresa alebo kľúč zariadenia.")
        d = self.st["devices"].get(mac)
        if d and d["key"] != key:
            raise Refusal("key", "Táto MAC adresa je zaregistrovaná s iným kľúčom.")
        if not d:
            self.st["devices"][mac] = {"key": key, "name": "", "hw": f.get("hw", ""), "since": int(time.time()),
                                       "snapshot": None, "inbox": None, "queue": [], "seen": 0, "on": True}

    def a_playlists(self, f, host):
        mac, _ = self.device(f)
        return {"playlists": playlists_for(self.opts.playlists, mac)}

    def a_license(self, f, host):
        until = datetime.date.today() - datetime.timedelta(days=30)
        return {"license": "TRIAL", "until": until.isoformat(), "days_left": 0, "valid": False}

    def a_ping(self, f, host):
        _, d = self.device(f)
        d["on"] = f.get("state") != "off"
        if not d["on"]:
            d["seen"] = 0

    def a_version(self, f, host):
        o, url, sha = self.opts, "", ""
        if o.installer:
            with open(o.installer, "rb") as fh:
                sha = hashlib.sha256(fh.read()).hexdigest()
            url = f"http://{host}/download/{os.path.basename(o.installer)}"
        return {"versionCode": o.version_code, "versionName": o.version_name, "url": url,
                "notes": o.notes, "minVersionCode": o.min_version, "sha256": sha}

    # favourites
    def favorites(self, f):
        try:
            fav = json.loads(f.get("favorites", ""))
            items = fav.get("items")
            if isinstance(items, list):
                return fav, items
        except (ValueError, AttributeError):
            pass
        raise Refusal("empty", "Neplatný zoznam obľúbených.")

    def a_fav_snapshot(self, f, host):
        _, d = self.device(f)
        d["snapshot"] = self.favorites(f)[0]

    def a_fav_send(self, f, host):
        mac, d = self.device(f)
        self.limit(mac, "fav", 30)
        if norm_mac(f.get("to_mac")) == mac:
            raise Refusal("self", "Toto je tvoje vlastné zariadenie.")
        target = self.other(f.get("to_mac"), f.get("to_key"))
        if not target:
            raise Refusal("not_found", "Zariadenie s touto MAC adresou a kľúčom neexistuje.")
        fav, items = self.favorites(f)
        if not items:
            raise Refusal("empty", "Nie sú žiadne obľúbené na odoslanie.")
        target["inbox"] = {"favorites": fav, "from": mac, "from_label": d.get("name", "")}
        return {"count": len(items)}

    def a_fav_fetch(self, f, host):
        mac, _ = self.device(f)
        self.limit(mac, "fav", 30)
        if norm_mac(f.get("from_mac")) == mac:
            raise Refusal("self", "Toto je tvoje vlastné zariadenie.")
        src = self.other(f.get("from_mac"), f.get("from_key"))
        if not src:
            raise Refusal("not_found", "Zariadenie s touto MAC adresou a kľúčom neexistuje.")
        if not src.get("snapshot"):
            raise Refusal("no_snapshot", "Druhé zariadenie zatiaľ nemá uložené obľúbené.")
        return {"favorites": src["snapshot"], "from": norm_mac(f.get("from_mac")), "from_label": src.get("name", "")}

    def a_fav_inbox(self, f, host):
        _, d = self.device(f)
        return dict(d["inbox"]) if d.get("inbox") else {}

    def a_fav_inbox_clear(self, f, host):
        self.device(f)[1]["inbox"] = None

    # casting: a device shows a code (receiver), another pairs with it by that code (sender)
    def a_cast_code(self, f, host):
        mac, d = self.device(f)
        self.limit(mac, "code", 20)
        d["name"] = f.get("name", "")[:60] or d.get("name", "")
        codes = self.st["codes"]
        for c in [c for c, v in codes.items() if v[0] == mac or v[1] < time.time()]:
            del codes[c]
        code = f"{random.randrange(10**6):06d}"
        while code in codes:
            code = f"{random.randrange(10**6):06d}"
        codes[code] = [mac, time.time() + 600]
        return {"code": code}

    def a_cast_pair(self, f, host):
        mac, d = self.device(f)
        self.limit(mac, "pair", 20)
        d["name"] = f.get("name", "")[:60] or d.get("name", "")
        rx, expires = self.st["codes"].get(f.get("code", ""), [None, 0])
        if not rx or expires < time.time() or rx == mac or rx not in self.st["devices"]:
            raise Refusal("code", "Nesprávny alebo neplatný kód.")
        links = self.st["links"]
        if [mac, rx] not in links:
            if sum(1 for tx, _ in links if tx == mac) >= 10:
                raise Refusal("limit", "Priveľa spárovaných TV.")
            links.append([mac, rx])
        del self.st["codes"][f["code"]]
        self.st["devices"][rx]["queue"].append({"cmd": "paired", "name": d["name"] or mac})
        return {"tv": self.tv(rx)}

    def a_cast_tvs(self, f, host):
        mac, _ = self.device(f)
        return {"tvs": [self.tv(rx) for tx, rx in self.st["links"] if tx == mac and rx in self.st["devices"]]}

    def a_cast_send(self, f, host):
        mac, d = self.device(f)
        rx = next((rx for tx, rx in self.st["links"] if tx == mac and self.tv_id(rx) == f.get("tv")), None)
        if not rx:
            raise Refusal("no_tv", "TV už nie je spárovaná.")
        cmd = {"cmd": f.get("cmd")}
        if cmd["cmd"] == "play":
            try:
                media = json.loads(f.get("media", ""))
                ok = isinstance(media, dict) and str(media.get("url", "")).strip()
            except ValueError:
                ok = False
            if not ok:
                raise Refusal("media", "Nie je čo poslať.")
            cmd.update(media=media, **{"from": d.get("name") or mac})
        elif cmd["cmd"] != "stop":
            raise Refusal("media", "Neznámy príkaz.")
        if not self.online(rx):
            raise Refusal("offline", "Aplikácia na TV nie je zapnutá.")
        queue = self.st["devices"][rx]["queue"]
        if len(queue) >= 20:
            raise Refusal("limit", "Priveľa príkazov naraz.")
        queue.append(cmd)

    def a_cast_poll(self, f, host):
        mac, d = self.device(f)
        d["seen"], d["on"] = time.time(), True
        out = {"phones": sum(1 for tx, rx in self.st["links"] if rx == mac and tx in self.st["devices"])}
        if d["queue"]:
            out["cmd"] = d["queue"].pop(0)
        return out

    def a_cast_unlink(self, f, host):
        mac, _ = self.device(f)
        if f.get("all") == "1":
            self.st["links"] = [l for l in self.st["links"] if l[1] != mac]
        elif f.get("tv"):
            self.st["links"] = [l for l in self.st["links"] if not (l[0] == mac and self.tv_id(l[1]) == f["tv"])]


def make_handler(portal):
    class Handler(BaseHTTPRequestHandler):
        def reply(self, code, body, ctype="application/json; charset=utf-8"):
            self.send_response(code)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_POST(self):
            u = urlsplit(self.path)
            if not u.path.endswith("/api.php"):
                return self.reply(404, b'{"ok":false,"error":"Not found"}')
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
            f = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
            f.update({k: v[0] for k, v in parse_qs(raw, keep_blank_values=True).items()})
            action = f.get("action", "")
            try:
                out = {"ok": True, **portal.handle(action, f, self.headers.get("Host", "127.0.0.1"))}
            except Refusal as r:
                out = {"ok": False, "error": r.error, "reason": r.reason}
            sys.stderr.write(f"{time.strftime('%H:%M:%S')} {action} {f.get('mac', '')} -> "
                             f"{'ok' if out['ok'] else 'refused: ' + out['reason']}\n")
            self.reply(200, json.dumps(out, ensure_ascii=False).encode())

        def do_GET(self):
            o = portal.opts
            if o.installer and self.path == "/download/" + os.path.basename(o.installer):
                sys.stderr.write(f"{time.strftime('%H:%M:%S')} download {self.path}\n")
                with open(o.installer, "rb") as fh:
                    return self.reply(200, fh.read(), "application/octet-stream")
            self.reply(404, b"not found\n", "text/plain")

        def log_message(self, *a):
            pass

    return Handler


def main():
    default_pl = os.path.join(HERE, "portal_playlists.json")
    if len(sys.argv) > 1 and sys.argv[1] == "add":
        args = sys.argv[2:]
        if args[:1] == ["--playlists"]:
            default_pl, args = args[1], args[2:]
        return add_playlist(default_pl, args)
    ap = argparse.ArgumentParser(description="Stand-in for the vendor's portal (api.php).")
    ap.add_argument("port", type=int)
    ap.add_argument("--playlists", default=default_pl, help="JSON file with the playlists, read on every call")
    ap.add_argument("--state", default=os.path.join(HERE, "portal_state.json"), help="state file ('' = memory only)")
    ap.add_argument("--version-code", type=int, default=10701)
    ap.add_argument("--version-name", default="1.7.1")
    ap.add_argument("--notes", default="")
    ap.add_argument("--min-version", type=int, default=0)
    ap.add_argument("--installer", help="file served as the installer, with its SHA-256")
    opts = ap.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", opts.port), make_handler(Portal(opts)))
    print(f"portal stand-in on http://127.0.0.1:{opts.port} (playlists: {opts.playlists})", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
