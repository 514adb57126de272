"""Stand-in for the app's own server and its release feed, which can't be had here.

A small HTTP server in Python 3's standard library. It keeps real state in memory (accounts,
bearer sessions, manual visits and favourite/wishlist sets per account and catalog version,
event ids for duplicate detection, rating visibility, reports, suggestions with photos) and
computes every answer from what was sent and stored. Nothing is written to disk.

    python3 stubs/server.py [--port 8765] [--author EMAIL]

It binds 127.0.0.1 (``--port 0`` picks a free port) and prints "listening on http://127.0.0.1:PORT".
The app reaches it with ``-Dbribevia.server=http://127.0.0.1:PORT``.

Paths (the app's API base is /api/public/v1/; success is {"data": ...}, failure is
{"error": {"code": ...}} with an HTTP status, codes as ApiClient maps them):
  GET  catalog/version, catalog/data   package built from stubs/catalog/*.json (revision = sha256)
  POST auth/register, auth/login, auth/logout (bearer)
  GET  visits; POST visits/sync, marks/sync, account/rating; GET statistics[?region=ID] (bearer)
  GET  author                          the passport of --author EMAIL, else the first account
  POST reports (bearer optional); POST suggestions (multipart, bearer); GET suggestions (bearer)
  GET  /api/public/updates/latest.json the release feed (--release-name/--release-code)
  GET  /media/NAME                     the images the catalog's photos point at (stubs/catalog/media/)

The catalog's photo paths ("/media/...") become absolute URLs on the request's Host; the package's
revision (sha256) and byte count are computed at start for 127.0.0.1:PORT, and once per other Host.
"""
import argparse, hashlib, hmac, json, os, re, secrets, threading, time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "catalog")
FILES = ["catalog.json", "details.json", "geo.json", "places.json", "achievements.json"]
API = "/api/public/v1/"
KINDS = ("region", "city", "place")
MAX_PHOTO = 10 * 1024 * 1024
PHOTO_MAGIC = {"image/jpeg": lambda b: b[:3] == b"\xff\xd8\xff", "image/png": lambda b: b[:8] == b"\x89PNG\r\n\x1a\n",
               "image/webp": lambda b: b[:4] == b"RIFF" and b[8:12] == b"WEBP"}


class Failure(Exception):
    def __init__(self, status, code):
        super().__init__(code)
        self.status, self.code = status, code


def now():
    return datetime.now(timezone.utc).isoformat(timespec="seconds")


class Catalog:
    """The stand-in's own catalog, read once from stubs/catalog/."""

    def __init__(self, folder):
        self.files = {name: json.load(open(os.path.join(folder, name), encoding="utf-8")) for name in FILES}
        cat, places = self.files["catalog.json"], self.files["places.json"]
        self.version = f'{cat["sourceVersion"]}:{places["catalogVersion"]}'  # "classifier:places", as the app builds it
        self.regions = [r["id"] for r in cat["regions"]]
        self.city_region = {c["id"]: r["id"] for r in cat["regions"] for c in r["cities"]}
        self.place_of = {p["id"]: (p["regionId"], p.get("cityId")) for p in places["places"]}
        self.ids = {"region": self.regions, "city": list(self.city_region), "place": list(self.place_of)}
        self.packages = {}

    def package(self, host):
        """The package JSON text for one Host, photo paths made absolute, with its sha256 and byte count."""
        if host not in self.packages:
            def absolute(value):
                if isinstance(value, dict):
                    return {k: absolute(v) for k, v in value.items()}
                if isinstance(value, list):
                    return [absolute(v) for v in value]
                return f"http://{host}{value}" if isinstance(value, str) and value.startswith("/media/") else value
            text = json.dumps({"schema_version": 1, "files": absolute(self.files)}, ensure_ascii=False)
            raw = text.encode("utf-8")
            self.packages[host] = (text, hashlib.sha256(raw).hexdigest(), len(raw))
        return self.packages[host]

    def expand(self, manual):
        """Like Catalog.visited: a place marks its city and region, a city its region."""
        result = set(manual)
        for pid, (region, city) in self.place_of.items():
            if pid in result:
                result.add(region)
                if city:
                    result.add(city)
        result.update(self.city_region[c] for c in list(result) if c in self.city_region)
        return result

    def remove(self, manual, kind, oid):
        """Like Catalog.remove: un-marking a region drops its cities and places, a city its places."""
        drop = {oid}
        if oid in self.regions:
            drop |= {c for c, r in self.city_region.items() if r == oid} | {p for p, (r, _) in self.place_of.items() if r == oid}
        elif kind == "city":
            drop |= {p for p, (_, c) in self.place_of.items() if c == oid}
        return manual - drop


class State:
    def __init__(self, catalog, author_email):
        self.catalog, self.author_email, self.lock = catalog, author_email, threading.Lock()
        self.accounts = {}      # id -> {email, salt, hash, nickname, consent, public}
        self.by_email = {}      # email -> id
        self.sessions = {}      # token -> id
        self.visits = {}        # (id, catalog version) -> set of manual ids
        self.marks = {}         # (id, catalog version) -> {"favorite": set, "wishlist": set}
        self.events = {}        # (id, event id) -> the change as sent
        self.failures = {}      # email -> times of failed logins
        self.reports, self.suggestions = [], []

    # --- accounts ---
    def user(self, token, required=True):
        if token is None and not required:
            return None
        if token not in self.sessions:
            raise Failure(401, "UNAUTHORIZED")
        return self.sessions[token]

    def session(self, uid):
        token = secrets.token_urlsafe(32)
        self.sessions[token] = uid
        account = self.accounts[uid]
        return {"user": {"id": uid, "nickname": account["nickname"]}, "access_token": token}

    @staticmethod
    def digest(salt, password):
        return hashlib.pbkdf2_hmac("sha256", password.encode("utf-8"), salt, 100_000)

    def register(self, body):
        email, password = str(body.get("email", "")).strip().lower(), str(body.get("password", ""))
        nickname = str(body.get("nickname", "")).strip()
        if len(email) > 254 or not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
            raise Failure(422, "INVALID_EMAIL")
        if not 8 <= len(password.encode("utf-8")) <= 72:
            raise Failure(422, "INVALID_PASSWORD")
        if not 2 <= len(nickname) <= 80:
            raise Failure(422, "INVALID_NICKNAME")
        if email in self.by_email:
            raise Failure(409, "EMAIL_ALREADY_REGISTERED")
        uid, salt = str(len(self.accounts) + 1), secrets.token_bytes(16)
        self.accounts[uid] = {"email": email, "salt": salt, "hash": self.digest(salt, password), "nickname": nickname,
                              "consent": body.get("consent"), "public": True, "created_at": now()}
        self.by_email[email] = uid
        return self.session(uid)

    def login(self, body):
        email, password = str(body.get("email", "")).strip().lower(), str(body.get("password", ""))
        recent = [t for t in self.failures.get(email, []) if t > time.time() - 15 * 60]
        if len(recent) >= 10:
            raise Failure(429, "RATE_LIMITED")
        uid = self.by_email.get(email)
        if uid is None or not hmac.compare_digest(self.digest(self.accounts[uid]["salt"], password), self.accounts[uid]["hash"]):
            self.failures[email] = recent + [time.time()]
            raise Failure(401, "INVALID_CREDENTIALS")
        self.failures.pop(email, None)
        return self.session(uid)

    # --- visits and marks ---
    def manual(self, uid):
        return self.visits.setdefault((uid, self.catalog.version), set())

    def sets(self, uid):
        return self.marks.setdefault((uid, self.catalog.version), {"favorite": set(), "wishlist": set()})

    def sync(self, uid, body, marks):
        """Checks the whole batch first, then applies the new events in order."""
        if body.get("catalog_version") != self.catalog.version:
            raise Failure(409, "CATALOG_VERSION_MISMATCH")
        changes = body.get("changes")
        if not isinstance(changes, list) or len(changes) > 200:
            raise Failure(422, "INVALID_CHANGE")
        fresh, accepted, duplicate = [], [], []
        for change in changes:
            if not (isinstance(change, dict) and isinstance(change.get("event_id"), str) and change["event_id"]
                    and change.get("kind") in KINDS and change.get("object_id") in self.catalog.ids[change.get("kind")]
                    and isinstance(change.get("visited"), bool) and (not marks or change.get("mark") in ("favorite", "wishlist"))):
                raise Failure(422, "INVALID_CHANGE")
            seen = self.events.get((uid, change["event_id"]))
            if seen is not None and seen != change:
                raise Failure(409, "EVENT_CONFLICT")
            if seen is None and any(c["event_id"] == change["event_id"] and c != change for c in fresh):
                raise Failure(409, "EVENT_CONFLICT")
            (duplicate if seen is not None or change in fresh else fresh).append(change)
        for change in fresh:
            self.events[(uid, change["event_id"])] = change
            oid, on = change["object_id"], change["visited"]
            if marks:
                target = self.sets(uid)[change["mark"]]
                target.add(oid) if on else target.discard(oid)
            else:
                key = (uid, self.catalog.version)
                self.visits[key] = self.manual(uid) | {oid} if on else self.catalog.remove(self.manual(uid), change["kind"], oid)
            accepted.append(change["event_id"])
        result = {"catalog_version": self.catalog.version, "accepted_event_ids": accepted,
                  "duplicate_event_ids": list(dict.fromkeys(c["event_id"] for c in duplicate))}
        if marks:
            result.update(favorite_ids=sorted(self.sets(uid)["favorite"]), wishlist_ids=sorted(self.sets(uid)["wishlist"]))
        elif body.get("include_statistics"):
            result["statistics"] = self.statistics(uid, None)
        return result

    # --- statistics ---
    def visited(self):
        """Every account's visited set (manual ids expanded) for the current catalog version."""
        return {uid: self.catalog.expand(self.visits.get((uid, self.catalog.version), set())) for uid in self.accounts}

    def author_id(self):
        return self.by_email.get(self.author_email) if self.author_email else next(iter(self.accounts), None)

    def board(self, uid, counts):
        """Ranks accounts with a non-zero count: leader rows (top 10 and the asker) and the asker's place."""
        ranked = sorted((u for u, n in counts.items() if n > 0), key=lambda u: -counts[u])
        author, rows, mine = self.author_id(), [], {"rank": None, "participants": len(ranked), "ahead_percent": None}
        for index, u in enumerate(ranked):
            position = 1 + sum(1 for v in ranked if counts[v] > counts[u])
            if u == uid:
                behind = sum(1 for v in ranked if counts[v] < counts[u])
                mine.update(rank=position, ahead_percent=round(100 * behind / (len(ranked) - 1), 1) if len(ranked) > 1 else None)
            if index < 10 or u == uid:
                public = self.accounts[u]["public"] or u == uid
                rows.append({"position": position, "index": index, "visited": counts[u], "you": u == uid,
                             "author": u == author, "nickname": self.accounts[u]["nickname"] if public else None})
        return rows, mine

    def statistics(self, uid, region):
        cat, everyone = self.catalog, self.visited()
        result = {"catalog_version": cat.version, "rating_public": self.accounts[uid]["public"],
                  "categories": {}, "leaders": {}, "most_visited": {}}
        for kind in KINDS:
            ids = set(cat.ids[kind])
            rows, mine = self.board(uid, {u: len(v & ids) for u, v in everyone.items()})
            mine.update(visited=len(everyone[uid] & ids), total=len(ids))
            result["categories"][kind], result["leaders"][kind] = mine, rows
            visitors = {oid: sum(1 for v in everyone.values() if oid in v) for oid in cat.ids[kind]}
            top = sorted((oid for oid, n in visitors.items() if n > 0), key=lambda oid: -visitors[oid])[:5]
            result["most_visited"][kind] = [{"object_id": oid, "visitors": visitors[oid]} for oid in top]
        if region is not None and region not in cat.regions:
            raise Failure(422, "INVALID_REGION_ID")
        if region is None:  # none chosen: the region where the asker has the most cities
            mine = [cat.city_region[c] for c in everyone[uid] if c in cat.city_region]
            region = max(cat.regions, key=mine.count) if mine else None
        if region is not None:
            cities = {c for c, r in cat.city_region.items() if r == region}
            rows, _ = self.board(uid, {u: len(v & cities) for u, v in everyone.items()})
            result["region_rating"] = {"region_id": region, "total_cities": len(cities), "leaders": rows}
        return result

    def author(self):
        uid = self.author_id()
        if uid is None:
            raise Failure(404, "NOT_FOUND")
        seen = self.visited()[uid]
        visited = {kind: sorted(seen & set(self.catalog.ids[kind])) for kind in KINDS}
        return {"nickname": self.accounts[uid]["nickname"], "counts": {k: len(v) for k, v in visited.items()}, "visited": visited}

    # --- reports and suggestions ---
    def report(self, uid, body):
        topic, message = str(body.get("topic", "")), str(body.get("message", "")).strip()
        if len(message) > 2000 or (topic in ("app", "other") and len(message) < 5):
            raise Failure(422, "INVALID_MESSAGE")
        item = {"id": len(self.reports) + 1, "user_id": uid, "created_at": now(), "status": "new",
                **{k: str(body.get(k, "")) for k in ("kind", "object_id", "object_name", "topic", "contact", "source")}, "message": message}
        self.reports.append(item)
        return {"id": item["id"], "status": item["status"], "created_at": item["created_at"]}

    def suggest(self, uid, fields, photo):
        name, region = fields.get("name", "").strip(), fields.get("region_id", "")
        if not name or len(name) > 200:
            raise Failure(422, "INVALID_NAME")
        if region not in self.catalog.regions:
            raise Failure(422, "INVALID_REGION_ID")
        if photo is not None:
            if len(photo["bytes"]) > MAX_PHOTO:
                raise Failure(413, "PHOTO_TOO_LARGE")
            if not PHOTO_MAGIC.get(photo["mime"], lambda b: False)(photo["bytes"]):
                raise Failure(422, "INVALID_PHOTO")
            if fields.get("photo_consent") != "1":
                raise Failure(422, "PHOTO_CONSENT_REQUIRED")
        item = {"id": len(self.suggestions) + 1, "user_id": uid, "name": name, "region_id": region, "status": "new",
                "place_id": None, "created_at": now(), "photo": photo,
                **{k: fields.get(k, "") for k in ("locality", "location", "description", "show_nickname", "source")}}
        self.suggestions.append(item)
        return self.public(item)

    @staticmethod
    def public(item):
        shown = {k: v for k, v in item.items() if k not in ("photo", "user_id")}
        shown["photo_bytes"] = len(item["photo"]["bytes"]) if item["photo"] else 0
        return shown


def multipart(content_type, body):
    """Parses multipart/form-data by hand: {name: text} and the file part, if any."""
    match = re.search(r'boundary="?([^";]+)"?', content_type or "")
    if not match or not content_type.startswith("multipart/form-data"):
        raise Failure(400, "INVALID_REQUEST")
    fields, upload = {}, None
    for part in (b"\r\n" + body).split(b"\r\n--" + match.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part[2:].partition(b"\r\n\r\n")
        headers = head.decode("utf-8", "replace")
        name = re.search(r';\s*name="([^"]*)"', headers)
        filename = re.search(r'filename="([^"]*)"', headers)
        mime = re.search(r"(?im)^content-type:\s*(\S+)", headers)
        if filename and name and name.group(1) == "photo":
            upload = {"name": filename.group(1), "mime": mime.group(1).lower() if mime else "", "bytes": data}
        elif name and not filename:
            fields[name.group(1)] = data.decode("utf-8", "replace")
    return fields, upload


class Handler(BaseHTTPRequestHandler):
    state: State = None
    release = None

    def send(self, status, payload, kind="application/json; charset=utf-8"):
        raw = payload if isinstance(payload, bytes) else json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(raw)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        self.wfile.write(raw)

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def handle_any(self, method):
        url = urlsplit(self.path)
        try:
            length = int(self.headers.get("Content-Length") or 0)
            if length > 4 * MAX_PHOTO:
                self.close_connection = True
                raise Failure(413, "PHOTO_TOO_LARGE")
            raw = self.rfile.read(length) if length else b""
            if url.path == "/api/public/updates/latest.json" and method == "GET":
                return self.send(200, self.release)
            if url.path.startswith("/media/") and method == "GET":
                return self.media(url.path[len("/media/"):])
            if not url.path.startswith(API):
                raise Failure(404, "NOT_FOUND")
            route = url.path[len(API):]
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            auth = self.headers.get("Authorization", "")
            token = auth[7:] if auth.startswith("Bearer ") else None
            body = {}
            if method == "POST" and route != "suggestions":
                try:
                    body = json.loads(raw.decode("utf-8") or "{}")
                except ValueError:
                    raise Failure(400, "INVALID_REQUEST")
                if not isinstance(body, dict):
                    raise Failure(400, "INVALID_REQUEST")
            with self.state.lock:
                status, data = self.route(method, route, query, token, body, raw)
            self.send(status, {"data": data})
        except Failure as failure:
            self.send(failure.status, {"error": {"code": failure.code}})

    def route(self, method, route, query, token, body, raw):
        s, host = self.state, self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
        if (method, route) == ("GET", "catalog/version"):
            _, revision, size = s.catalog.package(host)
            return 200, {"schema_version": 1, "revision": revision, "bytes": size, "version": s.catalog.version}
        if (method, route) == ("GET", "catalog/data"):
            text, revision, _ = s.catalog.package(host)
            return 200, {"revision": revision, "package_json": text}
        if (method, route) == ("POST", "auth/register"):
            return 201, s.register(body)
        if (method, route) == ("POST", "auth/login"):
            return 200, s.login(body)
        if (method, route) == ("GET", "author"):
            return 200, s.author()
        if (method, route) == ("POST", "reports"):
            return 201, s.report(s.user(token, required=False), body)
        uid = s.user(token) if route in ("auth/logout", "visits", "visits/sync", "marks/sync", "statistics",
                                         "account/rating", "suggestions") else None
        if (method, route) == ("POST", "auth/logout"):
            s.sessions.pop(token, None)
            return 200, {"logged_out": True}
        if (method, route) == ("GET", "visits"):
            return 200, {"catalog_version": s.catalog.version, "manual_ids": sorted(s.manual(uid))}
        if (method, route) in (("POST", "visits/sync"), ("POST", "marks/sync")):
            return 200, s.sync(uid, body, marks=route == "marks/sync")
        if (method, route) == ("GET", "statistics"):
            return 200, s.statistics(uid, query.get("region"))
        if (method, route) == ("POST", "account/rating"):
            if not isinstance(body.get("show"), bool):
                raise Failure(400, "INVALID_REQUEST")
            s.accounts[uid]["public"] = body["show"]
            return 200, {"rating_public": body["show"]}
        if (method, route) == ("POST", "suggestions"):
            fields, photo = multipart(self.headers.get("Content-Type"), raw)
            return 201, s.suggest(uid, fields, photo)
        if (method, route) == ("GET", "suggestions"):
            return 200, {"suggestions": [s.public(x) for x in reversed(s.suggestions) if x["user_id"] == uid]}
        raise Failure(404, "NOT_FOUND")

    def media(self, name):
        path = os.path.join(DATA, "media", name)
        if not re.fullmatch(r"[A-Za-z0-9._-]+", name) or not os.path.isfile(path):
            raise Failure(404, "NOT_FOUND")
        raw = open(path, "rb").read()
        mime = next((m for m, test in PHOTO_MAGIC.items() if test(raw)), "application/octet-stream")
        self.send(200, raw, mime)


def release_feed(name, code):
    """The feed of a release newer than the app's build; the APK link follows the app's fixed download path."""
    notes = f"Версия {name}: обновлён каталог и исправлены ошибки."
    return {"schemaVersion": 1, "versionCode": code, "versionName": name, "notes": notes,
            "apkUrl": f"https://app.example/api/public/updates/app-{name}-build-{code}.apk",
            # No APK exists here, so the checksum is that of the release record itself.
            "sha256": hashlib.sha256(f"{name}\n{code}\n{notes}".encode("utf-8")).hexdigest()}


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--author", help="email of the account whose passport is the author's (default: the first registered)")
    parser.add_argument("--release-name", default="1.13.0")
    parser.add_argument("--release-code", type=int, default=11300, help="must be above the app's VERSION_CODE (11200)")
    args = parser.parse_args()
    Handler.state = State(Catalog(DATA), args.author and args.author.strip().lower())
    Handler.release = release_feed(args.release_name, args.release_code)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    port = server.server_address[1]
    Handler.state.catalog.package(f"127.0.0.1:{port}")  # revision and byte count computed at start
    print(f"listening on http://127.0.0.1:{port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
