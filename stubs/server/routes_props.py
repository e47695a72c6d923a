"""Property store and analytics stand-in (routes for stubs/server/server.py).

GET PlayerBackend/services/propstore/get?screenKey=&name=N&key=K
    props/N/K.json holds the data object of property set N, key K. Answer
    {"status":"ok","name":N,"key":K,"dataHash":<SHA-1 hex of the file>,"modified":<mtime ms>,"data":<the file>}
    with ETag "<hash>", Prop-Last-Updated and Prop-Update-Src-Ts (mtime ms) and Prop-Update-Src (the file's path).
    304 when If-None-Match is the hash. A missing file gives {"status":"error","error":...}.
GET PlayerBackend/screen/playlistItems/{key} with the request headers Prop-Name and Prop-Key
    The screen as server.py answers it, plus Prop-Etag, Prop-Last-Updated, Prop-Update-Src-Ts and Prop-Update-Src
    of that property set (Prop-Error when it is missing). When the hash differs from Prop-If-None-Match the
    screen is answered in full (no 304), so the player fetches the new properties.
GET api/aggregatedClicks?screenKey=S&aggregateNames=a&aggregateNames=b
    clicks/S.json maps a name to its click counts (a number, or a list of numbers that are summed).
    Answer {"a":<sum>,"b":<sum>} for the names asked, 0 for a name without clicks.
"""
import __main__
import hashlib
import os
from urllib.parse import parse_qs, urlsplit


def prop_file(name, key):
    p = os.path.join(__main__.ROOT, "props", name, key + ".json")
    return p if name and key and os.path.isfile(p) and "/" not in name + key else None


def prop_state(p):
    """(hash, mtime ms, headers) of a property file."""
    with open(p, "rb") as f:
        digest = hashlib.sha1(f.read()).hexdigest()
    mod = str(int(os.path.getmtime(p) * 1000))
    return digest, mod, [("Prop-Last-Updated", mod), ("Prop-Update-Src-Ts", mod),
                         ("Prop-Update-Src", os.path.relpath(p, __main__.ROOT))]


def propstore(handler):
    q = handler.params()
    name, key = q.get("name", ""), q.get("key", "")
    p = prop_file(name, key)
    if p is None:
        return handler.send_body(200, {"status": "error", "name": name, "key": key,
                                       "error": "no property set %s[%s]" % (name, key)})
    digest, mod, headers = prop_state(p)
    headers.append(("ETag", '"%s"' % digest))
    if (handler.headers.get("If-None-Match") or "").strip('"') == digest:
        handler.send_response(304)
        for h in headers:
            handler.send_header(*h)
        handler.end_headers()
        return
    data = __main__.read_json(p)
    handler.send_body(200, {"status": "ok", "name": name, "key": key, "dataHash": digest,
                            "modified": int(mod), "data": data}, headers=headers)


def screen_with_props(handler, key):
    name, pkey = handler.headers.get("Prop-Name"), handler.headers.get("Prop-Key")
    p = prop_file(name, pkey)
    if p is None:
        extra = [("Prop-Error", "no property set %s[%s]" % (name, pkey))]
    else:
        digest, mod, extra = prop_state(p)
        extra.append(("Prop-Etag", '"%s"' % digest))
        if (handler.headers.get("Prop-If-None-Match") or "").strip('"') != digest:
            del handler.headers["If-Modified-Since"]
    send_body, not_modified = handler.send_body, handler.not_modified
    handler.send_body = lambda code, body, ctype="application/json; charset=utf-8", mtime=None, headers=(): \
        send_body(code, body, ctype, mtime, list(headers) + extra)
    handler.not_modified = lambda mtime, headers=(): not_modified(mtime, list(headers) + extra)
    handler.screen(key)


def aggregated_clicks(handler):
    q = parse_qs(urlsplit(handler.path).query)
    screen = (q.get("screenKey") or [""])[0]
    p = os.path.join(__main__.ROOT, "clicks", screen + ".json")
    counts = __main__.read_json(p) if screen and "/" not in screen and os.path.isfile(p) else {}
    answer = {}
    for name in q.get("aggregateNames") or []:
        c = counts.get(name, 0)
        answer[name] = sum(c) if isinstance(c, list) else c
    handler.send_body(200, answer)


def handle(handler, parts):
    if parts == ["PlayerBackend", "services", "propstore", "get"]:
        propstore(handler)
        return True
    if parts[:3] == ["PlayerBackend", "screen", "playlistItems"] and len(parts) == 4 and handler.headers.get("Prop-Name"):
        screen_with_props(handler, parts[3])
        return True
    if parts == ["api", "aggregatedClicks"]:
        aggregated_clicks(handler)
        return True
    return False
