#!/usr/bin/env python3
"""Stand-in for the servers the player talks to (not part of the app's build).

A small test server for this machine only. It answers the player's content backend
(PlayerBackend/...), the app server's login and screen list (Server/...) and NTP time
requests, computing every answer from a folder of files that the user writes:

  DIR/screens/{screenKey}.json   playlist JSON of a screen, as the player reads it
  DIR/creatives/{key}            widget JSON of a composite creative (key ends in .cnt)
  DIR/media/{key}                media files (png, jpg, mp4, ...)
  DIR/playerconf/{key}.json      a player configuration (the "playerConf" object)
  DIR/users.json                 {"users": [{"loginName", "password", "firstName", ...}]}

Usage: python3 server.py --root DIR [--port 8080] [--ntp-port 12300] [--cert C --key K]
With --cert/--key the HTTP port also accepts TLS (detected per connection), for the
app server URLs that the player opens with HTTPS. Python 3 standard library only.
"""
import argparse
import glob
import importlib.util
import base64
import email.utils
import hashlib
import json
import mimetypes
import os
import socket
import ssl
import struct
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

ROOT = "."
TLS = None                      # ssl.SSLContext when --cert/--key are given
NTP_EPOCH = 2208988800          # seconds from 1900 to 1970
ROUTES = []                     # handle(handler, parts) of each routes_*.py beside this file: True when it answered
MEDIA_TYPES = {"png": "image/png", "jpg": "image/jpeg", "jpeg": "image/jpeg", "gif": "image/gif",
               "bmp": "image/bmp", "tiff": "image/tiff", "mp4": "video/mp4", "3gp": "video/3gpp",
               "webm": "video/webm", "flv": "video/x-flv"}


def path_of(folder, name):
    """File DIR/folder/name, or None when the name is unsafe or the file is absent."""
    if not name or "/" in name or "\\" in name or name.startswith("."):
        return None
    p = os.path.join(ROOT, folder, name)
    return p if os.path.isfile(p) else None


def mtime_ms(p):
    return int(os.path.getmtime(p) * 1000)


def read_json(p):
    with open(p, encoding="utf-8") as f:
        try:
            return json.load(f)
        except ValueError as e:
            raise ValueError("%s: %s" % (os.path.relpath(p, ROOT), e))


def session_token(user):
    """Stateless session: survives restarts, changes with the user's password."""
    return hashlib.sha256(("stand-in session:%s:%s" % (user.get("loginName"), user.get("password"))).encode()).hexdigest()


def load_users():
    p = os.path.join(ROOT, "users.json")
    return read_json(p).get("users", []) if os.path.isfile(p) else []


def screen_json(key):
    """The screen's playlist JSON with the fields a backend computes filled in when absent.
    Returns (json, newest mtime of the files it depends on) or (None, None)."""
    p = path_of("screens", key + ".json")
    if p is None:
        return None, None
    screen = read_json(p)
    newest = os.path.getmtime(p)
    screen.setdefault("screenKey", key)
    for playlist in screen.get("playlists") or []:
        for item in playlist.get("playlistItems") or []:
            item.setdefault("eventTypesList", [])
            # the item type comes from creativeKey; a composite loads creativeRefKey when set
            if str(item.get("creativeKey")).endswith(".cnt"):
                f = path_of("creatives", item.get("creativeRefKey") or item.get("creativeKey"))
                if f:
                    item.setdefault("contentModified", mtime_ms(f))
            else:
                f = path_of("media", item.get("creativeKey"))
                if f:
                    item.setdefault("dataSize", os.path.getsize(f))
            if f:
                item.setdefault("modified", mtime_ms(f))
                newest = max(newest, os.path.getmtime(f))
    conf = path_of("playerconf", "%s.json" % screen["confKey"]) if screen.get("confKey") else None
    if conf:
        screen.setdefault("confModified", mtime_ms(conf))
        newest = max(newest, os.path.getmtime(conf))
    return screen, newest


class Handler(BaseHTTPRequestHandler):
    server_version = "StandIn/1"

    def setup(self):
        # one port for both: a TLS ClientHello starts with byte 0x16
        if TLS is not None and self.request.recv(1, socket.MSG_PEEK) == b"\x16":
            self.request = TLS.wrap_socket(self.request, server_side=True)
        super().setup()

    def send_body(self, code, body, ctype="application/json; charset=utf-8", mtime=None, headers=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body)
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        if mtime is not None:
            self.send_header("Last-Modified", email.utils.formatdate(mtime, usegmt=True))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def error(self, code, message):
        self.send_body(code, {"result": "ERROR", "message": message})

    def not_modified(self, mtime, headers=()):
        """Answers 304 when If-Modified-Since is not older than mtime (whole seconds)."""
        ims = self.headers.get("If-Modified-Since")
        try:
            if ims and int(mtime) <= email.utils.parsedate_to_datetime(ims).timestamp():
                self.send_response(304)
                for name, value in headers:
                    self.send_header(name, value)
                self.end_headers()
                return True
        except (TypeError, ValueError):
            pass
        return False

    def params(self):
        q = parse_qs(urlsplit(self.path).query)
        n = int(self.headers.get("Content-Length") or 0)
        if n:
            q.update(parse_qs(self.rfile.read(n).decode("utf-8")))
        return {k: v[0] for k, v in q.items()}

    def do_GET(self):
        parts = [unquote(p) for p in urlsplit(self.path).path.strip("/").split("/")]
        try:
            for handle in ROUTES:
                if handle(self, parts):
                    return
            if parts[:1] == ["Server"]:
                return self.app_server(parts)
            if len(parts) != 4 or parts[0] != "PlayerBackend":
                return self.error(404, "no such route " + self.path)
            route, key = parts[1] + "/" + parts[2], parts[3]
            if route == "screen/playlistItems":
                return self.screen(key)
            if route == "creative/getcontent":
                return self.content(key)
            if route == "creative/get":
                return self.media(key)
            if route == "playerConf/get":
                return self.player_conf(key)
            return self.error(404, "no such route " + self.path)
        except ValueError as e:     # a JSON file in DIR that does not parse
            return self.error(500, "bad JSON file: %s" % e)

    def do_POST(self):
        # HttpURLConnection turns the client's "GET" with a body into a POST
        self.do_GET()

    def screen(self, key):
        screen, newest = screen_json(key)
        if screen is None:
            return self.error(404, "screen %s not found" % key)
        # Cr-Content-If-Updated-Since: k=t,... is answered with the creatives' times
        asked = [kv.split("=")[0] for kv in (self.headers.get("Cr-Content-If-Updated-Since") or "").split(",") if kv]
        found = [(k, path_of("creatives", k)) for k in asked]
        mods = ",".join("%s=%d" % (k, mtime_ms(p)) for k, p in found if p)
        headers = [("Cr-Content-Last-Updated", mods)] if mods else []
        if not self.not_modified(newest, headers):
            self.send_body(200, screen, mtime=newest, headers=headers)

    def content(self, key):
        p = path_of("creatives", key)
        if p is None:
            return self.error(404, "creative %s not found" % key)
        if self.not_modified(os.path.getmtime(p)):
            return
        with open(p, encoding="utf-8") as f:
            widgets = f.read()
        read_json(p)                # reject a file that is not JSON
        self.send_body(200, {"playerContent": {"key": key, "modifiedDate": mtime_ms(p),
                                               "mediaReferences": [], "content": widgets}},
                       mtime=os.path.getmtime(p))

    def media(self, key):
        p = path_of("media", key)
        if p is None:
            return self.error(404, "media %s not found" % key)
        if self.not_modified(os.path.getmtime(p)):
            return
        ext = key.rsplit(".", 1)[-1].lower()
        ctype = MEDIA_TYPES.get(ext) or mimetypes.guess_type(key)[0] or "application/octet-stream"
        with open(p, "rb") as f:
            self.send_body(200, f.read(), ctype, mtime=os.path.getmtime(p))

    def player_conf(self, key):
        p = path_of("playerconf", key + ".json")
        if p is None:
            return self.error(404, "player configuration %s not found" % key)
        if self.not_modified(os.path.getmtime(p)):
            return
        conf = read_json(p)
        conf.setdefault("key", key)
        conf.setdefault("name", key)
        conf.setdefault("modified", mtime_ms(p))
        self.send_body(200, {"result": "OK", "playerConf": conf}, mtime=os.path.getmtime(p))

    def app_server(self, parts):
        route = "/".join(parts)
        q = self.params()
        users = load_users()
        if route == "Server/user/sslLogin":
            for u in users:
                if u.get("loginName") == q.get("username") and \
                        hashlib.sha256(str(u.get("password", "")).encode()).hexdigest() == q.get("password"):
                    user = {k: v for k, v in u.items() if k != "password"}
                    cookie = '_nvs.session="%s"; Path=/' % session_token(u)
                    return self.send_body(200, {"result": "OK", "user": user}, headers=[("Set-Cookie", cookie)])
            return self.send_body(200, {"result": "ERROR", "message": "wrong user name or password"})
        if route == "Server/screen/screens":
            try:
                token = base64.b64decode(q.get("_nvusc", "")).decode()
                login = parse_qs(base64.b64decode(q.get("_nc_token", "")).decode()).get("u", [None])[0]
            except ValueError:
                token = login = None
            if not any(session_token(u) == token and u.get("loginName") == login for u in users):
                return self.send_body(200, {"result": "ERROR", "message": "not logged in"})
            screens = []
            folder = os.path.join(ROOT, "screens")
            for name in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
                if name.endswith(".json"):
                    key = name[:-5]
                    screens.append({"key": key, "name": read_json(os.path.join(folder, name)).get("name") or key})
            return self.send_body(200, {"result": "OK", "screenList": screens})
        return self.error(404, "no such route " + self.path)


def ntp_stamp(t):
    return struct.pack("!II", int(t) + NTP_EPOCH, int((t % 1) * 2 ** 32))


def ntp_responder(port):
    """Answers NTP client requests (mode 3) with this machine's time, as a stratum 1 server."""
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(("", port))
    while True:
        data, addr = sock.recvfrom(512)
        received = time.time()
        if len(data) < 48 or data[0] & 7 != 3:
            continue
        version = (data[0] >> 3) & 7
        head = struct.pack("!BBBb", (version << 3) | 4, 1, data[2], -20) + struct.pack("!II", 0, 1 << 10) + b"LOCL"
        reply = head + ntp_stamp(received) + data[40:48] + ntp_stamp(received)
        sock.sendto(reply + ntp_stamp(time.time()), addr)


def load_routes():
    """The other servers' routes, one module each: stubs/server/routes_*.py with handle(handler, parts)."""
    for path in sorted(glob.glob(os.path.join(os.path.dirname(os.path.abspath(__file__)), "routes_*.py"))):
        spec = importlib.util.spec_from_file_location(os.path.basename(path)[:-3], path)
        module = importlib.util.module_from_spec(spec)
        spec.loader.exec_module(module)
        ROUTES.append(module.handle)


def main():
    global ROOT, TLS
    ap = argparse.ArgumentParser(description="Stand-in for the player's servers, served from a folder.")
    ap.add_argument("--root", required=True, help="folder with screens/, creatives/, media/, playerconf/, users.json")
    ap.add_argument("--port", type=int, default=8080, help="HTTP (and TLS) port")
    ap.add_argument("--ntp-port", type=int, help="UDP port of the NTP responder (off when not given)")
    ap.add_argument("--cert", help="PEM certificate for TLS on the same port")
    ap.add_argument("--key", help="PEM private key of --cert")
    a = ap.parse_args()
    ROOT = os.path.abspath(a.root)
    load_routes()
    if a.cert:
        TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        TLS.load_cert_chain(a.cert, a.key)
    if a.ntp_port:
        threading.Thread(target=ntp_responder, args=(a.ntp_port,), daemon=True).start()
    print("stand-in serving %s on port %d%s%s" % (ROOT, a.port, " (HTTP and TLS)" if TLS else "",
                                                 ", NTP on UDP %d" % a.ntp_port if a.ntp_port else ""), flush=True)
    ThreadingHTTPServer(("", a.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
