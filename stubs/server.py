#!/usr/bin/env python3
"""Stand-in for the Sekitar Pringsewu (com.bravano.app) backend, used for development and tests.

It is NOT the real server: everything lives in memory, seeded from stubs/seed.json, and is lost when
the process ends. Python 3 standard library only.

    python3 stubs/server.py [--port N] [--seed PATH]

Port 0 (the default) takes any free port. It binds 127.0.0.1 only, prints exactly one line
"listening on http://127.0.0.1:PORT/" to stdout, then serves until killed. The API lives under
http://127.0.0.1:PORT/api/v1/ (point the app's API base there, e.g. through `adb reverse`).
Uploaded and seeded images are served from http://127.0.0.1:PORT/storage/...

Seeded accounts (passwords are plain in seed.json and hashed on load):
    owner@sekitar.test  / pemilik123   role "owner" (owns Kopi Senja, Griya Asri, Keripik Pisang,
                                        and the pending Laundry Kilat Bersih)
    warga@sekitar.test  / warga1234    role "user"
    google@sekitar.test (no password)  the account the Google sign-in stand-in signs in as

Weather, the SAPA helper, the place-description writer and the map tiles (/tiles/{z}/{x}/{y}.png)
are plain stand-ins computed here from the store and the request; they call no outside service.
"""
import argparse, hashlib, hmac, json, math, os, re, secrets, struct, sys, threading, traceback, zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from html import escape

WIB = timezone(timedelta(hours=7))
LOCK = threading.RLock()
MAX_BODY = 40 * 1024 * 1024

class ApiError(Exception):
    def __init__(self, status, message, field=None):
        super().__init__(message)
        self.status, self.message, self.field = status, message, field

def fail_if(condition, message, field=None, status=422):
    if condition:
        raise ApiError(status, message, field)

def now_iso():
    return datetime.now(WIB).isoformat(timespec="seconds")

def hash_password(password, salt=None):
    salt = salt or secrets.token_bytes(16)
    return salt.hex() + "$" + hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 100_000).hex()

def password_ok(user, password):
    stored = user.get("password_hash") or ""
    if "$" not in stored:
        return False
    salt = bytes.fromhex(stored.split("$")[0])
    return hmac.compare_digest(stored, hash_password(password, salt))

def to_int(value, default):
    try:
        return int(value)
    except (TypeError, ValueError):
        return default

def slugify(text):
    return re.sub(r"[^a-z0-9]+", "-", text.lower()).strip("-")[:80] or "tempat"

def km_between(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 6371.0 * 2 * math.asin(math.sqrt(a))

def png_image(label, w=96, h=64, tones=(60, 150, 160, 90)):
    """A small generated PNG (two colour bands picked from the label) for seeded image paths and map tiles."""
    d = hashlib.md5(label.encode()).digest()
    top, bottom = bytes(tones[0] + c % tones[1] for c in d[:3]), bytes(tones[2] + c % tones[3] for c in d[3:6])
    rows = b"".join(b"\x00" + (top if y < h * 2 // 3 else bottom) * w for y in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))

def sniff_image(data):
    for magic, ctype, ext in ((b"\x89PNG", "image/png", "png"), (b"\xff\xd8\xff", "image/jpeg", "jpg")):
        if data.startswith(magic):
            return ctype, ext
    return None, None

def parse_multipart(body, content_type):
    """Splits a multipart/form-data body into ({name: text}, {name: [(filename, ctype, bytes)]})."""
    m = re.search(r'boundary="?([^";]+)"?', content_type)
    fail_if(not m, "Boundary multipart tidak ditemukan.", status=400)
    fields, files = {}, {}
    for part in (b"\r\n" + body).split(b"\r\n--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part.partition(b"\r\n\r\n")
        headers = {}
        for line in head.decode("utf-8", "replace").split("\r\n"):
            if ":" in line:
                key, value = line.split(":", 1)
                headers[key.strip().lower()] = value.strip()
        disposition = headers.get("content-disposition", "")
        name = re.search(r'\bname="([^"]*)"', disposition)
        filename = re.search(r'\bfilename="([^"]*)"', disposition)
        if not name:
            continue
        if filename:
            files.setdefault(name.group(1), []).append((filename.group(1), headers.get("content-type", ""), data))
        else:
            fields[name.group(1)] = data.decode("utf-8", "replace")
    return fields, files

class Store:
    """Everything the stand-in knows, seeded from the JSON file."""

    def __init__(self, seed):
        self.files = {}  # storage path -> (content type, bytes) for uploads
        self.users = {}
        for u in seed["users"]:
            user = {k: v for k, v in u.items() if k != "password"}
            user["password_hash"] = hash_password(u["password"]) if u.get("password") else ""
            self.users[user["id"]] = user
        self.tokens = {}
        self.categories = seed["categories"]
        self.districts = seed["districts"]
        self.places = {p["slug"]: dict(p) for p in seed["places"]}
        self.reviews = list(seed["reviews"])
        self.news = {n["slug"]: dict(n) for n in seed["news"]}
        self.news_comments = list(seed["news_comments"])
        self.stories = {s["id"]: dict(s) for s in seed["stories"]}
        self.story_comments = list(seed["story_comments"])
        self.likes = {tuple(x) for x in seed["likes"]}  # (story id, user id)
        self.saves = {tuple(x) for x in seed["saves"]}
        self.favorites = {tuple(x) for x in seed["favorites"]}  # (user id, place slug)
        self.news_saves = set()  # (user id, news slug)
        self.reports = []
        self.submissions = {}  # (kind, user id, key) -> created id
        self.google_codes = {}  # code -> (challenge, user id, expiry)
        self.banners, self.presentation, self.donation = seed["banners"], seed["presentation"], seed["donation"]
        products = [pr for p in self.places.values() for pr in p["products"]]
        self.counters = {name: max([x["id"] for x in items] or [0]) for name, items in {
            "user": self.users.values(), "place": self.places.values(), "product": products,
            "review": self.reviews, "story": self.stories.values(), "story_comment": self.story_comments,
            "news_comment": self.news_comments, "report": []}.items()}

    def next_id(self, kind):
        self.counters[kind] += 1
        return self.counters[kind]

    def issue_token(self, user):
        token = secrets.token_urlsafe(40)
        self.tokens[token] = user["id"]
        return token

    def category(self, key):
        key = str(key or "").strip().lower()
        return next((c for c in self.categories if key in (str(c["id"]), c["slug"], c["name"].lower())), None)

    def save_upload(self, item, label="Foto"):
        filename, ctype, data = item
        kind, ext = sniff_image(data)
        fail_if(not kind, f"{label} harus berupa gambar (JPG atau PNG).")
        path = f"uploads/{secrets.token_hex(12)}.{ext}"
        self.files[path] = (kind, data)
        return path

    def rating(self, slug):
        marks = [r["rating"] for r in self.reviews if r["place"] == slug and r["status"] == "approved"]
        return (round(sum(marks) / len(marks), 1) if marks else 0, len(marks))

class Ctx:
    """One request: who asks, what they sent, and how to shape the answer."""

    def __init__(self, store, root, user, query, data, files):
        self.store, self.root, self.user, self.query, self.data, self.files = store, root, user, query, data, files
        self.api = root + "api/v1/"
        self.coords = None

    def arg(self, name, default=""):
        return self.query.get(name, [default])[0]

    def field(self, name):
        value = self.data.get(name)
        return "" if value is None else str(value).strip()

    def has(self, name):
        return name in self.data

    def need_user(self):
        fail_if(not self.user, "Unauthenticated.", status=401)
        return self.user

    def need_owner(self):
        user = self.need_user()
        fail_if(user["role"] not in ("owner", "admin", "super_admin"),
                "Fitur ini khusus akun Owner. Ubah jenis akun di Edit profil.", status=403)
        return user

    # ----- shaping -----
    def url(self, path):
        if not path or path.startswith(("http://", "https://")):
            return path or ""
        return self.root + "storage/" + path.lstrip("/")

    def link(self, link):
        return self.root + link.lstrip("/") if link and link.startswith("/") else (link or "")

    def page(self, items, shape, default_per_page=20):
        per_page = min(max(to_int(self.arg("per_page"), default_per_page), 1), 50)
        page = max(to_int(self.arg("page"), 1), 1)
        chunk = items[(page - 1) * per_page: page * per_page]
        return {"data": [shape(x) for x in chunk], "meta": {
            "current_page": page, "last_page": max(1, math.ceil(len(items) / per_page)),
            "per_page": per_page, "total": len(items)}}

    def person(self, user_id):
        u = self.store.users.get(user_id) or {"id": user_id, "name": "Anggota", "username": "", "avatar": ""}
        avatar = self.url(u.get("avatar", ""))
        return {"id": u["id"], "name": u["name"], "nama": u["name"], "username": u.get("username", ""),
                "avatar_url": avatar, "foto_url": avatar}

    def user_json(self, u):
        return {"id": u["id"], "name": u["name"], "username": u.get("username", ""), "role": u["role"],
                "bio": u.get("bio", ""), "location": u.get("location", ""),
                "avatar_url": self.url(u.get("avatar", "")), "cover_url": self.url(u.get("cover", ""))}

    def category_json(self, c):
        return {"id": c["id"], "name": c["name"], "slug": c["slug"]}

    def product_json(self, pr):
        return {"id": pr["id"], "name": pr["name"], "price": pr["price"], "description": pr.get("description", ""),
                "status": pr["status"], "photo_url": self.url(pr.get("photo", ""))}

    def place_json(self, p, full=False, owner_view=False):
        cat = self.store.category(p["category_id"])
        photo = self.url(p.get("photo", ""))
        rating, count = self.store.rating(p["slug"])
        out = {"id": p["id"], "slug": p["slug"], "name": p["name"],
               "category": {"id": cat["id"], "name": cat["name"], "slug": cat["slug"]} if cat else None,
               "cover_url": photo, "photo_url": photo,
               "gallery_urls": [self.url(g) for g in p.get("gallery", [])],
               **{k: p.get(k) or "" for k in ("address", "district", "village", "description", "whatsapp", "phone",
                                              "opening_hours")},
               "latitude": p.get("latitude"), "longitude": p.get("longitude"),
               "business_links": sorted(p.get("business_links", []), key=lambda b: b["sort_order"]),
               "rating": rating, "reviews_count": count, "verified": bool(p.get("verified")), "status": p["status"],
               "updated_at": p["updated_at"]}
        if self.coords and p.get("latitude") is not None:
            km = round(km_between(*self.coords, p["latitude"], p["longitude"]), 1)
            out["distance_km"] = km
        if full:
            out["products"] = [self.product_json(x) for x in p["products"] if owner_view or x["status"] == "active"]
        return out

    def review_json(self, r):
        return {"id": r["id"], "rating": r["rating"], "comment": r["comment"], "body": r["comment"], "status": r["status"],
                "user": self.person(r["user_id"]), "created_at": r["created_at"]}

    def story_json(self, s):
        uid = self.user["id"] if self.user else None
        return {"id": s["id"], "body": s["body"], "tags": s["tags"], "photos": [self.url(x) for x in s["photos"]],
                "author": self.person(s["user_id"]),
                "likes_count": sum(1 for x in self.store.likes if x[0] == s["id"]),
                "comments_count": sum(1 for c in self.store.story_comments if c["story_id"] == s["id"]),
                "is_liked": (s["id"], uid) in self.store.likes, "is_saved": (s["id"], uid) in self.store.saves,
                "can_delete": uid == s["user_id"], "created_at": s["created_at"]}

    def comment_json(self, c):
        who = self.person(c["user_id"])
        return {"id": c["id"], "body": c["body"], "user": who, "author": who,
                "can_delete": bool(self.user) and self.user["id"] == c["user_id"], "created_at": c["created_at"]}

    def news_json(self, n):
        cover = self.url(n.get("cover", ""))
        uid = self.user["id"] if self.user else None
        return {"id": n["id"], "slug": n["slug"], "title": n["title"], "content_html": n["content_html"], "cover_url": cover,
                "category": {"name": n.get("category", "")}, "source_name": n.get("source_name", ""),
                "published_at": n["published_at"], "web_url": self.root + "kabar/" + n["slug"],
                "is_saved": (uid, n["slug"]) in self.store.news_saves, "interactions_available": True}

    def panel(self, value):
        """Presentation panels: image fields become absolute URLs, "/..." links absolute too."""
        if isinstance(value, dict):
            return {k: (self.url(v) if k in ("image", "image_url", "qris_url") and isinstance(v, str)
                        else self.link(v) if k == "link" and isinstance(v, str) else self.panel(v)) for k, v in value.items()}
        return value

ROUTES = []

def route(method, pattern):
    def register(fn):
        ROUTES.append((method, re.compile("^" + pattern + "$"), fn))
        return fn
    return register

def published(store):
    return [p for p in store.places.values() if p["status"] == "published"]

def find_place(c, slug):
    p = c.store.places.get(slug)
    visible = p and (p["status"] == "published" or (c.user and p.get("owner_id") == c.user["id"]))
    fail_if(not visible, "Tempat tidak ditemukan.", status=404)
    return p

def find_story(c, story_id):
    s = c.store.stories.get(int(story_id))
    fail_if(not s, "Cerita tidak ditemukan.", status=404)
    return s

def find_news(c, slug):
    n = c.store.news.get(slug)
    fail_if(not n, "Kabar tidak ditemukan.", status=404)
    return n

def stories_newest(items):
    return sorted(items, key=lambda s: (s["created_at"], s["id"]), reverse=True)

def news_newest(items):
    return sorted(items, key=lambda n: n["published_at"], reverse=True)

def flag(c, name):
    value = c.data.get(name)
    if isinstance(value, str):
        return value.strip().lower() in ("1", "true", "yes", "on")
    return bool(value)

# ----- auth -----

def login_answer(c, user, status=200):
    return status, {"data": {"token": c.store.issue_token(user), "user": c.user_json(user)}}

@route("POST", "auth/login")
def login(c):
    email, password = c.field("email").lower(), str(c.data.get("password") or "")
    fail_if(not email or not password, "Email dan kata sandi wajib diisi.", "email")
    user = next((u for u in c.store.users.values() if u["email"].lower() == email), None)
    fail_if(not user or not password_ok(user, password), "Email atau kata sandi salah.", "email")
    return login_answer(c, user)

@route("POST", "auth/register")
def register(c):
    name, email, password = c.field("name"), c.field("email").lower(), str(c.data.get("password") or "")
    role = c.field("role") or "user"
    fail_if(not name, "Nama wajib diisi.", "name")
    fail_if(len(name) > 100, "Nama terlalu panjang (maksimal 100 karakter).", "name")
    fail_if(not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email), "Format email tidak valid.", "email")
    fail_if(any(u["email"].lower() == email for u in c.store.users.values()), "Email sudah terdaftar.", "email")
    fail_if(len(password) < 8, "Kata sandi minimal 8 karakter.", "password")
    fail_if(str(c.data.get("password_confirmation") or "") != password, "Konfirmasi kata sandi tidak cocok.",
            "password_confirmation")
    fail_if(role not in ("user", "owner"), "Jenis akun harus user atau owner.", "role")
    user = new_user(c.store, name, email, role)
    user["password_hash"] = hash_password(password)
    return login_answer(c, user, 201)

def new_user(store, name, email, role, provider="password"):
    base = re.sub(r"[^a-z0-9]", "", email.split("@")[0].lower()) or "warga"
    username, n = base, 1
    while any(u.get("username") == username for u in store.users.values()):
        n += 1
        username = f"{base}{n}"
    user = {"id": store.next_id("user"), "name": name, "username": username, "email": email, "role": role,
            "provider": provider, "bio": "", "location": "", "avatar": "", "cover": "", "password_hash": ""}
    store.users[user["id"]] = user
    return user

@route("POST", "auth/logout")
def logout(c):
    c.need_user()
    c.store.tokens.pop(c.token, None)
    return {"message": "Berhasil keluar."}

def google_start(store, query):
    """Stand-in for the Google sign-in page: it answers as if the person signed in."""
    challenge = (query.get("challenge") or [""])[0].lower()
    if not re.fullmatch(r"[0-9a-f]{64}", challenge):
        return 400, "text/plain; charset=utf-8", b"challenge harus 64 digit heksadesimal.", {}
    user = next((u for u in store.users.values() if u.get("provider") == "google"), None)
    user = user or new_user(store, "Pengguna Google", "google@sekitar.test", "user", "google")
    code = "".join(secrets.choice("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789") for _ in range(64))
    store.google_codes[code] = (challenge, user["id"], datetime.now(timezone.utc) + timedelta(minutes=10))
    target = "bravano://google/complete?code=" + code
    body = f'<!doctype html><p>Masuk sebagai {escape(user["name"])}. <a href="{target}">Lanjut ke aplikasi</a></p>'
    return 302, "text/html; charset=utf-8", body.encode(), {"Location": target}

@route("POST", "auth/google/exchange")
def google_exchange(c):
    entry = c.store.google_codes.pop(c.field("code"), None)  # one-time, even when the check fails
    verifier = c.field("verifier")
    fail_if(not entry or entry[2] < datetime.now(timezone.utc), "Kode masuk Google tidak valid atau sudah kedaluwarsa.",
            "code")
    digest = hashlib.sha256(verifier.encode("utf-8")).hexdigest()
    fail_if(not hmac.compare_digest(digest, entry[0]), "Verifikasi masuk Google gagal. Coba masuk lagi.", "verifier")
    return login_answer(c, c.store.users[entry[1]])

# ----- profile -----

@route("GET", "me")
def me(c):
    return {"data": c.user_json(c.need_user())}

@route("PUT", "me")
def update_me(c):
    user = c.need_user()
    if c.has("name"):
        fail_if(not c.field("name"), "Nama wajib diisi.", "name")
        fail_if(len(c.field("name")) > 100, "Nama terlalu panjang (maksimal 100 karakter).", "name")
    fail_if(len(c.field("bio")) > 500, "Bio maksimal 500 karakter.", "bio")
    fail_if(len(c.field("location")) > 120, "Lokasi maksimal 120 karakter.", "location")
    avatar = c.files.get("avatar") and c.store.save_upload(c.files["avatar"][0], "Foto profil")
    cover = c.files.get("cover_photo") and c.store.save_upload(c.files["cover_photo"][0], "Foto sampul")
    for key in ("name", "bio", "location"):
        if c.has(key):
            user[key] = c.field(key)
    if avatar:
        user["avatar"] = avatar
    if cover:
        user["cover"] = cover
    return {"data": c.user_json(user), "message": "Profil diperbarui."}

@route("PUT", "me/account-type")
def account_type(c):
    user = c.need_user()
    kind = c.field("account_type")
    fail_if(kind not in ("user", "owner"), "Jenis akun harus user atau owner.", "account_type")
    if user["role"] in ("user", "owner"):
        user["role"] = kind
    return {"data": c.user_json(user)}

@route("GET", "me/stories")
def my_stories(c):
    uid = c.need_user()["id"]
    return c.page(stories_newest([s for s in c.store.stories.values() if s["user_id"] == uid]), c.story_json)

@route("GET", "me/saved-stories")
def saved_stories(c):
    uid = c.need_user()["id"]
    return c.page(stories_newest([s for s in c.store.stories.values() if (s["id"], uid) in c.store.saves]), c.story_json)

@route("GET", "me/saved-news")
def saved_news(c):
    uid = c.need_user()["id"]
    return c.page(news_newest([n for n in c.store.news.values() if (uid, n["slug"]) in c.store.news_saves]), c.news_json)

# ----- public lists -----

@route("GET", "home")
def home(c):
    places = sorted(published(c.store), key=lambda p: (-c.store.rating(p["slug"])[0], p["name"]))[:6]
    return {"data": {
        "categories": [c.category_json(x) for x in c.store.categories],
        "banners": [{"id": b["id"], "title": b["title"], "image_url": c.url(b["image"]), "link": c.link(b["link"])}
                    for b in c.store.banners],
        "news": [c.news_json(n) for n in news_newest(c.store.news.values())[:5]],
        "stories": [c.story_json(s) for s in stories_newest(c.store.stories.values())[:5]],
        "places": [c.place_json(p) for p in places],
        "presentation": c.panel(c.store.presentation),
        "donation": c.panel(c.store.donation)}}

@route("GET", "categories")
def categories(c):
    return {"data": [c.category_json(x) for x in c.store.categories]}

@route("GET", "config")
def config(c):
    return {"data": {"districts": [d["name"] for d in c.store.districts]}}

def coordinates(c, required=False):
    lat, lng = c.arg("latitude"), c.arg("longitude")
    if not lat and not lng and not required:
        return None
    try:
        lat, lng = float(lat), float(lng)
    except ValueError:
        raise ApiError(422, "Koordinat tidak valid.", "latitude")
    fail_if(not (-90 <= lat <= 90 and -180 <= lng <= 180), "Koordinat di luar jangkauan.", "latitude")
    return lat, lng

@route("GET", "places")
def places(c):
    items = published(c.store)
    if c.arg("category").strip():
        cat = c.store.category(c.arg("category"))
        items = [p for p in items if cat and p["category_id"] == cat["id"]]
    q = c.arg("q").strip().lower()
    if q:
        def hay(p):
            cat = c.store.category(p["category_id"])
            return " ".join([p["name"], p.get("address", ""), cat["name"] if cat else ""]).lower()
        items = [p for p in items if all(word in hay(p) for word in q.split())]
    c.coords = coordinates(c)
    if c.coords:
        far = float("inf")
        items.sort(key=lambda p: (far if p.get("latitude") is None else km_between(*c.coords, p["latitude"], p["longitude"])))
    else:
        items.sort(key=lambda p: (not p.get("verified"), -c.store.rating(p["slug"])[0], p["name"]))
    return c.page(items, c.place_json)

@route("GET", "places/(?P<slug>[^/]+)")
def place_detail(c, slug):
    return {"data": c.place_json(find_place(c, slug), full=True)}

@route("GET", "places/(?P<slug>[^/]+)/reviews")
def place_reviews(c, slug):
    find_place(c, slug)
    items = sorted((r for r in c.store.reviews if r["place"] == slug and r["status"] == "approved"),
                   key=lambda r: r["created_at"], reverse=True)
    return c.page(items, c.review_json)

@route("POST", "places/(?P<slug>[^/]+)/reviews")
def add_review(c, slug):
    user = c.need_user()
    find_place(c, slug)
    rating = to_int(c.data.get("rating"), 0)
    fail_if(not 1 <= rating <= 5, "Pilih bintang 1 sampai 5.", "rating")
    fail_if(len(c.field("comment")) > 1000, "Ulasan maksimal 1000 karakter.", "comment")
    review = {"id": c.store.next_id("review"), "place": slug, "user_id": user["id"], "rating": rating,
              "comment": c.field("comment"), "status": "pending", "created_at": now_iso()}
    c.store.reviews.append(review)
    return 201, {"data": c.review_json(review), "message": "Ulasan dikirim untuk diperiksa admin."}

def add_report(c, kind, key):
    user = c.need_user()
    reason = c.field("reason")
    fail_if(not reason, "Alasan laporan wajib diisi.", "reason")
    report = {"id": c.store.next_id("report"), "kind": kind, "target": key, "user_id": user["id"], "reason": reason[:1000],
              "description": c.field("description")[:2000], "status": "received", "created_at": now_iso()}
    c.store.reports.append(report)
    return 201, {"data": {"id": report["id"], "status": report["status"]}, "message": "Laporan diterima. Terima kasih!"}

@route("POST", "places/(?P<slug>[^/]+)/reports")
def report_place(c, slug):
    find_place(c, slug)
    return add_report(c, "place", slug)

@route("GET", "favorites")
def favorites(c):
    uid = c.need_user()["id"]
    items = [c.store.places[s] for (u, s) in sorted(c.store.favorites) if u == uid and s in c.store.places]
    return c.page(items, c.place_json)

@route("PUT|DELETE", "favorites/(?P<slug>[^/]+)")
def set_favorite(c, slug):
    uid = c.need_user()["id"]
    if c.method == "PUT":
        find_place(c, slug)
        c.store.favorites.add((uid, slug))
    else:
        c.store.favorites.discard((uid, slug))
    active = (uid, slug) in c.store.favorites
    return {"data": {"slug": slug, "is_favorite": active},
            "message": "Disimpan ke favorit." if active else "Dihapus dari favorit."}

# ----- stories -----

@route("GET", "stories")
def stories(c):
    return c.page(stories_newest(c.store.stories.values()), c.story_json)

@route("POST", "stories")
def add_story(c):
    user = c.need_user()
    earlier = resubmitted(c, "story", c.store.stories.values())
    if earlier:
        return {"data": c.story_json(earlier)}
    body = c.field("body")
    photos = c.files.get("photos[]", [])
    fail_if(not body, "Tulis ceritamu dulu.", "body")
    fail_if(len(body) > 500, "Cerita maksimal 500 karakter.", "body")
    fail_if(not photos, "Tambahkan minimal satu foto.", "photos")
    fail_if(len(photos) > 5, "Maksimal 5 foto per cerita.", "photos")
    paths = [c.store.save_upload(item) for item in photos]
    tags = []
    for word in re.split(r"[,\s]+", c.field("tags")):
        word = word.lstrip("#").lower()
        if word and word not in tags:
            tags.append(word[:40])
    story = {"id": c.store.next_id("story"), "user_id": user["id"], "body": body, "tags": tags[:10], "photos": paths,
             "created_at": now_iso()}
    c.store.stories[story["id"]] = remember(c, "story", story)
    return 201, {"data": c.story_json(story)}

@route("GET", r"stories/(?P<sid>\d+)")
def story_detail(c, sid):
    return {"data": c.story_json(find_story(c, sid))}

@route("DELETE", r"stories/(?P<sid>\d+)")
def delete_story(c, sid):
    user = c.need_user()
    story = find_story(c, sid)
    fail_if(story["user_id"] != user["id"], "Hanya penulis yang bisa menghapus cerita ini.", status=403)
    del c.store.stories[story["id"]]
    c.store.likes = {x for x in c.store.likes if x[0] != story["id"]}
    c.store.saves = {x for x in c.store.saves if x[0] != story["id"]}
    c.store.story_comments = [x for x in c.store.story_comments if x["story_id"] != story["id"]]
    return {"message": "Cerita dihapus."}

@route("PUT", r"stories/(?P<sid>\d+)/reactions/(?P<kind>like|save)")
def react(c, sid, kind):
    uid = c.need_user()["id"]
    story = find_story(c, sid)
    bucket = c.store.likes if kind == "like" else c.store.saves
    pair = (story["id"], uid)
    active = flag(c, "active") if c.has("active") else pair not in bucket
    (bucket.add if active else bucket.discard)(pair)
    return {"active": active, "count": sum(1 for x in bucket if x[0] == story["id"])}

@route("GET", r"stories/(?P<sid>\d+)/comments")
def story_comments(c, sid):
    story = find_story(c, sid)
    return c.page([x for x in c.store.story_comments if x["story_id"] == story["id"]], c.comment_json, 50)

def resubmitted(c, kind, items):
    """The item this user already created with the same submission_key, if any."""
    key = c.field("submission_key")
    earlier = c.store.submissions.get((kind, c.user["id"], key)) if key else None
    return next((x for x in items if x["id"] == earlier), None)

def remember(c, kind, item):
    if c.field("submission_key"):
        c.store.submissions[(kind, c.user["id"], c.field("submission_key"))] = item["id"]
    return item

def comment_body(c):
    body = c.field("body")
    fail_if(not body, "Komentar tidak boleh kosong.", "body")
    fail_if(len(body) > 500, "Komentar maksimal 500 karakter.", "body")
    return body

@route("POST", r"stories/(?P<sid>\d+)/comments")
def add_story_comment(c, sid):
    user = c.need_user()
    story = find_story(c, sid)
    found = resubmitted(c, "story_comment", c.store.story_comments)
    if found:
        return {"data": c.comment_json(found)}
    comment = {"id": c.store.next_id("story_comment"), "story_id": story["id"], "user_id": user["id"],
               "body": comment_body(c), "created_at": now_iso()}
    c.store.story_comments.append(remember(c, "story_comment", comment))
    return 201, {"data": c.comment_json(comment)}

@route("POST", r"stories/(?P<sid>\d+)/reports")
def report_story(c, sid):
    find_story(c, sid)
    return add_report(c, "story", int(sid))

# ----- news -----

@route("GET", "news")
def news(c):
    return c.page(news_newest(c.store.news.values()), c.news_json)

@route("GET", "news/(?P<slug>[^/]+)")
def news_detail(c, slug):
    return {"data": c.news_json(find_news(c, slug))}

@route("PUT", "news/(?P<slug>[^/]+)/save")
def save_news(c, slug):
    uid = c.need_user()["id"]
    find_news(c, slug)
    active = flag(c, "active") if c.has("active") else (uid, slug) not in c.store.news_saves
    (c.store.news_saves.add if active else c.store.news_saves.discard)((uid, slug))
    return {"data": {"slug": slug, "is_saved": active}}

@route("GET", "news/(?P<slug>[^/]+)/comments")
def news_comments(c, slug):
    find_news(c, slug)
    items = sorted((x for x in c.store.news_comments if x["news"] == slug), key=lambda x: x["id"], reverse=True)
    return c.page(items, c.comment_json)

@route("POST", "news/(?P<slug>[^/]+)/comments")
def add_news_comment(c, slug):
    user = c.need_user()
    find_news(c, slug)
    found = resubmitted(c, "news_comment", c.store.news_comments)
    if found:
        return {"data": c.comment_json(found)}
    comment = {"id": c.store.next_id("news_comment"), "news": slug, "user_id": user["id"], "body": comment_body(c),
               "created_at": now_iso()}
    c.store.news_comments.append(remember(c, "news_comment", comment))
    return 201, {"data": c.comment_json(comment)}

@route("DELETE", r"news-comments/(?P<cid>\d+)")
def delete_news_comment(c, cid):
    user = c.need_user()
    found = next((x for x in c.store.news_comments if x["id"] == int(cid)), None)
    fail_if(not found, "Komentar tidak ditemukan.", status=404)
    fail_if(found["user_id"] != user["id"], "Hanya penulis yang bisa menghapus komentar ini.", status=403)
    c.store.news_comments.remove(found)
    return {"message": "Komentar dihapus."}

# ----- owner places and products -----

def own_place(c, slug):
    user = c.need_owner()
    p = c.store.places.get(slug)
    fail_if(not p, "Tempat tidak ditemukan.", status=404)
    fail_if(p.get("owner_id") != user["id"], "Tempat ini bukan milikmu.", status=403)
    return p

@route("GET", "owner/places")
def owner_places(c):
    uid = c.need_owner()["id"]
    items = sorted((p for p in c.store.places.values() if p.get("owner_id") == uid), key=lambda p: p["updated_at"], reverse=True)
    return c.page(items, lambda p: c.place_json(p, owner_view=True))

@route("GET", "owner/places/(?P<slug>[^/]+)")
def owner_place(c, slug):
    return {"data": c.place_json(own_place(c, slug), full=True, owner_view=True)}

def apply_place_fields(c, p, creating):
    """Checks and copies the place form onto p (only the fields sent, when editing)."""
    limits = {"name": 180, "description": 5000, "address": 2000, "village": 120, "whatsapp": 30, "phone": 30,
              "opening_hours": 120}
    if creating or c.has("name"):
        fail_if(not c.field("name"), "Nama tempat wajib diisi.", "name")
    for key, limit in limits.items():
        fail_if(len(c.field(key)) > limit, f"Isian {key} maksimal {limit} karakter.", key)
    cat = None
    if creating or c.has("category_id"):
        cat = c.store.category(c.field("category_id"))
        fail_if(not cat, "Kategori tidak ditemukan.", "category_id")
    district = c.field("district")
    known = [d["name"] for d in c.store.districts] + [p.get("district")]
    fail_if(district and district not in known, "Kecamatan tidak dikenal.", "district")
    coords = None
    if c.has("latitude") or c.has("longitude"):
        lat, lng = c.field("latitude").replace(",", "."), c.field("longitude").replace(",", ".")
        if lat or lng:
            try:
                coords = (float(lat), float(lng))
            except ValueError:
                coords = (999, 999)
            fail_if(not (-90 <= coords[0] <= 90 and -180 <= coords[1] <= 180),
                    "Isi kedua koordinat dengan titik yang valid.", "latitude")
        else:
            coords = (None, None)
    links, indexes = [], sorted({int(m.group(1)) for k in c.data for m in [re.match(r"business_links\[(\d+)\]", k)] if m})
    for i in indexes:
        url, label = c.field(f"business_links[{i}][url]"), c.field(f"business_links[{i}][label]")
        if not url:
            continue
        fail_if(not re.match(r"https?://[^\s/]+", url), "Tautan bisnis harus diawali http:// atau https://.",
                f"business_links.{i}.url")
        order = to_int(c.field(f"business_links[{i}][sort_order]"), i)
        links.append({"label": label[:60] or urlsplit(url).hostname, "url": url[:500], "sort_order": order})
    main = c.files.get("main_photo") and c.store.save_upload(c.files["main_photo"][0], "Foto utama")
    gallery = [c.store.save_upload(x, "Foto galeri") for x in c.files.get("photos[]", [])]
    # all checks passed: write
    for key in ("name", "description", "address", "district", "village", "whatsapp", "phone", "opening_hours"):
        if creating or c.has(key):
            p[key] = c.field(key)
    if cat:
        p["category_id"] = cat["id"]
    if coords:
        p["latitude"], p["longitude"] = coords
    if indexes:
        p["business_links"] = sorted(links, key=lambda b: b["sort_order"])
    if main:
        p["photo"] = main
    if gallery:
        p["gallery"] = (p.get("gallery", []) + gallery)[-10:]
    p["updated_at"] = now_iso()

@route("POST", "owner/places")
def create_place(c):
    user = c.need_owner()
    p = {"id": c.store.next_id("place"), "owner_id": user["id"], "status": "pending", "verified": False,
         "latitude": None, "longitude": None, "photo": "", "gallery": [], "business_links": [], "products": []}
    apply_place_fields(c, p, creating=True)
    base, n = slugify(p["name"]), 2
    p["slug"] = base
    while p["slug"] in c.store.places:
        p["slug"], n = f"{base}-{n}", n + 1
    c.store.places[p["slug"]] = p
    return 201, {"data": c.place_json(p, full=True, owner_view=True), "message": "Tempat dikirim untuk diperiksa admin."}

@route("PUT", "owner/places/(?P<slug>[^/]+)")
def edit_place(c, slug):
    p = own_place(c, slug)
    apply_place_fields(c, p, creating=False)
    return {"data": c.place_json(p, full=True, owner_view=True), "message": "Perubahan tersimpan."}

@route("DELETE", "owner/places/(?P<slug>[^/]+)")
def delete_place(c, slug):
    own_place(c, slug)
    del c.store.places[slug]
    c.store.favorites = {x for x in c.store.favorites if x[1] != slug}
    c.store.reviews = [r for r in c.store.reviews if r["place"] != slug]
    return {"message": "Tempat dihapus."}

def apply_product_fields(c, pr, creating):
    if creating or c.has("name"):
        fail_if(not c.field("name"), "Nama produk wajib diisi.", "name")
        fail_if(len(c.field("name")) > 120, "Nama produk maksimal 120 karakter.", "name")
    price = re.sub(r"[.\s]|^Rp", "", c.field("price"), flags=re.I)
    fail_if((creating or c.has("price")) and price and not price.isdigit(), "Harga harus berupa angka.", "price")
    status = c.field("status") or ("active" if creating else pr["status"])
    fail_if(status not in ("active", "inactive"), "Status produk harus active atau inactive.", "status")
    photo = c.files.get("photo") and c.store.save_upload(c.files["photo"][0], "Foto produk")
    for key in ("name", "description"):
        if creating or c.has(key):
            pr[key] = c.field(key)[:1000]
    if creating or c.has("price"):
        pr["price"] = int(price or 0)
    pr["status"] = status
    if photo:
        pr["photo"] = photo

@route("POST", "owner/places/(?P<slug>[^/]+)/products")
def add_product(c, slug):
    p = own_place(c, slug)
    pr = {"id": c.store.next_id("product"), "photo": ""}
    apply_product_fields(c, pr, creating=True)
    p["products"].append(pr)
    p["updated_at"] = now_iso()
    return 201, {"data": c.product_json(pr)}

def find_product(c, slug, pid):
    p = own_place(c, slug)
    pr = next((x for x in p["products"] if x["id"] == int(pid)), None)
    fail_if(not pr, "Produk tidak ditemukan.", status=404)
    return p, pr

@route("PUT", r"owner/places/(?P<slug>[^/]+)/products/(?P<pid>\d+)")
def edit_product(c, slug, pid):
    p, pr = find_product(c, slug, pid)
    apply_product_fields(c, pr, creating=False)
    p["updated_at"] = now_iso()
    return {"data": c.product_json(pr)}

@route("DELETE", r"owner/places/(?P<slug>[^/]+)/products/(?P<pid>\d+)")
def delete_product(c, slug, pid):
    p, pr = find_product(c, slug, pid)
    p["products"].remove(pr)
    p["updated_at"] = now_iso()
    return {"message": "Produk dihapus."}

# ----- plain stand-ins: description writer, SAPA, weather -----

CATEGORY_WORDS = {  # category slug -> (what it is, who it suits)
    "kuliner": ("tempat makan dan nongkrong", "makan bersama keluarga, nugas, atau sekadar ngobrol santai"),
    "pariwisata": ("tempat wisata", "jalan-jalan akhir pekan dan berburu foto"),
    "penginapan": ("penginapan", "singgah dengan nyaman saat berkunjung ke Pringsewu"),
    "belanja": ("tempat belanja", "memenuhi kebutuhan harian"),
    "ibadah": ("tempat ibadah", "beribadah dengan tenang"),
    "klinik": ("layanan kesehatan", "pemeriksaan dan perawatan kesehatan keluarga"),
    "sekolah": ("tempat belajar", "menemani anak tumbuh dan belajar"),
    "bengkel": ("bengkel", "servis dan perawatan kendaraan"),
    "laundry": ("layanan laundry", "urusan cucian yang cepat dan rapi"),
    "umkm": ("usaha lokal", "mencari produk buatan warga sekitar"),
}

@route("POST", "owner/place-description")
def describe_place(c):
    """Stand-in description writer: a template filled from the name and category sent."""
    c.need_owner()
    name = c.field("name")
    fail_if(len(name) < 2, "Isi nama tempat dulu, ya.", "name")
    cat = None
    if c.field("category_id"):
        cat = c.store.category(c.field("category_id"))
        fail_if(not cat, "Kategori tidak ditemukan.", "category_id")
    what, suits = CATEGORY_WORDS.get(cat["slug"] if cat else "", ("tempat", "berbagai kebutuhan warga"))
    text = (f"{name} adalah {what} di Kabupaten Pringsewu. Tempat ini cocok untuk {suits}."
            " Yuk, mampir dan rasakan sendiri suasananya!")
    return {"data": {"description": text}}

STOPWORDS = set("dong yang ada buat cari mau di ke dan atau apa mana aja saja tempat yang enak bagus deket dekat "
                "sekitar pringsewu spill kak min tolong ini itu gak nggak untuk".split())
SYNONYMS = {"ngopi": "kopi", "kafe": "kopi", "cafe": "kopi", "makan": "kuliner", "makanan": "kuliner", "healing": "pariwisata",
            "wisata": "pariwisata", "jalan": "pariwisata", "nginap": "penginapan", "hotel": "penginapan", "homestay": "penginapan",
            "masjid": "ibadah", "sholat": "ibadah", "dokter": "klinik", "sakit": "klinik", "servis": "bengkel",
            "motor": "bengkel", "cuci": "laundry", "oleh": "umkm", "jajan": "kuliner", "pasar": "belanja"}

@route("POST", "sapa")
def sapa(c):
    """Stand-in for the SAPA helper: scores stored places against the words of the message."""
    c.need_user()
    message = c.field("message")
    fail_if(not message, "Tulis pertanyaanmu dulu, ya.", "message")
    words = [w for w in re.findall(r"[a-z0-9]+", message.lower()) if len(w) >= 3 and w not in STOPWORDS]
    words += [SYNONYMS[w] for w in words if w in SYNONYMS]
    scored = []
    for p in published(c.store):
        cat = c.store.category(p["category_id"])
        fields = ((p["name"].lower(), 3), ((cat["name"] if cat else "").lower(), 2),
                  ((p["address"] + " " + p["district"]).lower(), 1), (p["description"].lower(), 1))
        score = sum(weight for w in set(words) for text, weight in fields if w in text)
        if score:
            scored.append((score, c.store.rating(p["slug"])[0], p, cat))
    scored.sort(key=lambda x: (-x[0], -x[1], x[2]["name"]))
    results = [{"name": p["name"], "slug": p["slug"], "detail": c.api + "places/" + p["slug"], "photo": c.url(p.get("photo", "")),
                "category": cat["name"] if cat else "", "address": p["address"], "district": p["district"], "rating": rating,
                "verified": bool(p.get("verified"))}
               for _, rating, p, cat in scored[:5]]
    if results:
        names = ", ".join(f"{r['name']} ({r['category']}, {r['district']})" for r in results)
        reply = f"Aku nemu {len(results)} tempat yang cocok: {names}. Ketuk kartunya untuk lihat detail, ya."
    else:
        reply = ("Hmm, aku belum nemu tempat yang cocok. Coba kata lain, misalnya kuliner, wisata, penginapan, "
                 "atau nama kecamatan seperti Gadingrejo.")
    return {"message": reply, "results": results}

WEATHER_WORDS = {0: "Cerah", 1: "Cerah berawan", 2: "Berawan sebagian", 3: "Berawan", 61: "Hujan ringan",
                 80: "Hujan lokal", 95: "Badai petir"}

def weather_at(lat, lng, when):
    """Deterministic made-up reading for a place and a UTC hour (same inputs, same answer)."""
    day = int(hashlib.sha256(f"{lat:.2f}|{lng:.2f}|{when:%Y%m%d}".encode()).hexdigest()[:12], 16)
    hour = int(hashlib.sha256(f"{lat:.2f}|{lng:.2f}|{when:%Y%m%d%H}".encode()).hexdigest()[:8], 16)
    local = (when.hour + lng / 15) % 24
    temp = 31 - abs(lat) * 0.25 + (day % 5 - 2) * 0.6 + 4.5 * math.cos((local - 14) / 24 * 2 * math.pi) - 3
    wet = day % 100
    if 13 <= local <= 19 and wet > 50:
        code = 95 if hour % 100 > 80 else 80
    elif wet > 80 and (local < 6 or local > 20):
        code = 61
    else:
        code = (0, 1, 2, 3)[(day >> 8 + hour % 3) % 4]
    return {"temperature_c": round(temp, 1), "weather_code": code, "description": WEATHER_WORDS[code]}

@route("GET", "weather")
def weather(c):
    """Stand-in weather: computed from the coordinates and the current hour, no outside service."""
    lat, lng = coordinates(c, required=True)
    nearest = min(c.store.districts, key=lambda d: km_between(lat, lng, d["latitude"], d["longitude"]))
    near = km_between(lat, lng, nearest["latitude"], nearest["longitude"]) <= 40
    location = nearest["name"] if near else f"{lat:.2f}, {lng:.2f}"
    now = datetime.now(timezone.utc).replace(minute=0, second=0, microsecond=0)
    return {"data": dict(weather_at(lat, lng, now), location=location, observed_at=now.strftime("%Y-%m-%dT%H:%M:%SZ"),
                         attribution_url=c.root, license_url=c.root, location_attribution_url=c.root)}

# ----- HTTP plumbing -----

class Handler(BaseHTTPRequestHandler):
    server_version = "SekitarStandIn/1.0"
    protocol_version = "HTTP/1.1"

    def do_GET(self): self.handle_any("GET")
    def do_POST(self): self.handle_any("POST")
    def do_PUT(self): self.handle_any("PUT")
    def do_DELETE(self): self.handle_any("DELETE")

    def send(self, status, ctype, body, headers=None):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for key, value in (headers or {}).items():
            self.send_header(key, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, status, payload):
        self.send(status, "application/json; charset=utf-8", json.dumps(payload, ensure_ascii=False).encode())

    def handle_any(self, method):
        store, root = self.server.store, f"http://127.0.0.1:{self.server.server_address[1]}/"
        parts = urlsplit(self.path)
        path, query = unquote(parts.path), parse_qs(parts.query, keep_blank_values=True)
        length = int(self.headers.get("Content-Length") or 0)
        if length > MAX_BODY:
            self.close_connection = True
            return self.send_json(413, {"message": "Unggahan terlalu besar."})
        raw = self.rfile.read(length) if length else b""
        try:
            with LOCK:
                if not path.startswith("/api/v1/"):
                    return self.serve_root(store, method, path, query)
                self.send_json(*self.serve_api(store, root, method, path[len("/api/v1/"):].strip("/"), query, raw))
        except ApiError as e:
            body = {"message": e.message}
            if e.field:
                body["errors"] = {e.field: [e.message]}
            self.send_json(e.status, body)
        except Exception:
            traceback.print_exc()
            self.send_json(500, {"message": "Terjadi kesalahan di server pengganti."})

    def serve_root(self, store, method, path, query):
        if method == "GET" and path.startswith("/storage/"):
            key = path[len("/storage/"):]
            if key in store.files:
                return self.send(200, store.files[key][0], store.files[key][1], {"Cache-Control": "max-age=3600"})
            if re.fullmatch(r"seed/[\w.-]+\.png", key):
                return self.send(200, "image/png", png_image(key), {"Cache-Control": "max-age=3600"})
            return self.send(404, "text/plain; charset=utf-8", b"not found")
        tile = re.fullmatch(r"/tiles/(\d+)/(\d+)/(\d+)\.png", path)
        if method == "GET" and tile:
            # Stand-in for the map's tile server: a plain light 256x256 tile whose colours follow
            # its z/x/y, so neighbouring tiles differ and the grid and panning show.
            return self.send(200, "image/png", png_image("/".join(tile.groups()), 256, 256, (200, 45, 215, 35)),
                             {"Cache-Control": "max-age=3600"})
        if method == "GET" and path.rstrip("/") == "/auth/google/android":
            status, ctype, body, headers = google_start(store, query)
            return self.send(status, ctype, body, headers)
        if method == "GET" and path == "/":
            return self.send(200, "text/plain; charset=utf-8", b"Sekitar Pringsewu stand-in server. API: /api/v1/\n")
        self.send(404, "text/plain; charset=utf-8", b"not found")

    def serve_api(self, store, root, method, path, query, raw):
        ctype = self.headers.get("Content-Type", "")
        data, files = {}, {}
        if ctype.startswith("multipart/form-data"):
            data, files = parse_multipart(raw, ctype)
        elif raw.strip() and "json" in ctype:
            try:
                data = json.loads(raw)
            except ValueError:
                raise ApiError(400, "JSON tidak valid.")
            fail_if(not isinstance(data, dict), "Isi permintaan harus objek JSON.", status=400)
        if method == "POST" and str(data.get("_method", "")).upper() == "PUT":
            method = "PUT"
        auth = self.headers.get("Authorization", "")
        token = auth[7:].strip() if auth[:7].lower() == "bearer " else ""
        user = store.users.get(store.tokens.get(token)) if token else None
        c = Ctx(store, root, user, query, data, files)
        c.token, c.method = token, method
        allowed = False
        for methods, pattern, fn in ROUTES:
            m = pattern.match(path)
            if m:
                allowed = True
                if method in methods.split("|"):
                    result = fn(c, **m.groupdict())
                    return result if isinstance(result, tuple) else (200, result)
        raise ApiError(405 if allowed else 404, "Metode tidak didukung." if allowed else "Alamat API tidak ditemukan.")

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in backend for the Sekitar Pringsewu app (development/tests).")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--seed", default=os.path.join(here, "seed.json"))
    args = parser.parse_args()
    with open(args.seed, encoding="utf-8") as f:
        store = Store(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.store = store
    print(f"listening on http://127.0.0.1:{server.server_address[1]}/", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == "__main__":
    main()
