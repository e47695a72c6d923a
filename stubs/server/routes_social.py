"""Social services' stand-in (routes for stubs/server/server.py): the backend's social proxies and the Twitter API.

Everything is computed from DIR/social/. Posts are files; a post's date is its file's modification time.

  social/tokens.json            {"facebook"|"instagram"|"yammer"|"twitter": {"userId": U, "token": T}}: the
                                access the backend holds. A request whose atk/userId does not match answers
                                {"nverror": "error 400 ..."}. A Twitter request is checked only when it carries
                                an Authorization bearer (the player's carries none); the timeline is the
                                twitter userId's.
  social/facebook/{albumId}/    the album's photos (png/jpg); {stem}.txt beside a photo is its caption.
  social/instagram/{user}/      the user's photos; {stem}.txt is the caption (its #hashtags are the tags);
                                profile.png is the user's picture (not a post).
  social/yammer/{type}/         messages of a type ("messages", ...): {stem}.txt, first line the sender's full
                                name, the rest the body; images {stem}*.png|jpg are its attachments.
                                social/yammer/users/{full name}.png are the senders' pictures.
  social/twitter/               tweets: {stem}.txt, first line the user's screen name, the rest the text;
                                {stem}.png|jpg is its photo; users/{screen name}.png the user's picture.

GET PlayerBackend/social/facebook/albumPhotos?albumIds=A,B&detail=D&limit=N&atk=&userId=
    {A: {"photos": {"data": [{id, source, name (detail=true), created_time, from:{id}}]}}, ...}, newest first,
    N per album.
GET PlayerBackend/social/instagram/recentMedia?user=U&count=N[&tag=T]&atk=&userId=
    {"data": [{id, type:"image", created_time (s), images:{standard_resolution:{url}}, caption:{text}, tags,
    likes:{count}, comments:{count}, user:{id, username, profile_picture}}]}, newest first, N at most.
GET PlayerBackend/social/yammer/messages?messageType=T&limit=N&userId=&atk=
    {"messages": [{id, created_at, sender_id, body:{plain}, attachments:[{type:"image", download_url}]}],
     "references": [{type:"user", id, full_name, mugshot_url_template}]}; image URLs are www.yammer.com ones,
    which the player fetches back through:
GET PlayerBackend/social/yammer/media?burl=<base64 of the www.yammer.com URL>&userId=&atk=
    the file the URL names.
GET 1.1/search/tweets.json?q=Q&count=N... {"statuses": [...]}: tweets whose text holds every word of Q.
GET 1.1/statuses/user_timeline.json?count=N... [...]: the token user's tweets (its screen name is the
    token's userId). Tweets are {id, id_str, created_at, full_text, user:{id, screen_name, profile_image_url},
    entities:{urls:[], media:[{type:"photo", media_url}]}}.
    The player asks https://api.twitter.com/1.1/... itself. To reach the stand-in it is given this port as
    its HTTPS proxy (JVM -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT, as a device proxy would be):
    CONNECT to api.twitter.com:443 is answered here and the tunnel served with the stand-in's --cert, whose
    subjectAltName must name api.twitter.com, and which the player's trust store holds.
GET social/files/{path}  a file under DIR/social/ (the photos the answers above name).
"""
import __main__
import base64
import email.utils
import hashlib
import json
import os
import re
import socketserver
import time
from urllib.parse import quote, unquote

IMAGES = (".png", ".jpg", ".jpeg", ".gif")
TUNNEL_HOSTS = ("api.twitter.com",)


def folder(*names):
    return os.path.join(__main__.ROOT, "social", *names)


def base_url(handler):
    return "http://127.0.0.1:%d/" % handler.server.server_address[1]


def file_url(handler, *names):
    return base_url(handler) + "social/files/" + "/".join(quote(n) for n in names)


def listing(path, suffixes):
    """Files of a folder with the suffixes, newest first."""
    if not os.path.isdir(path):
        return []
    names = [n for n in os.listdir(path) if n.lower().endswith(suffixes) and os.path.isfile(os.path.join(path, n))]
    return sorted(names, key=lambda n: (-os.path.getmtime(os.path.join(path, n)), n))


def read_text(path):
    if not os.path.isfile(path):
        return None
    with open(path, encoding="utf-8") as f:
        return f.read().strip()


def numeric_id(text):
    return str(int(hashlib.sha1(text.encode("utf-8")).hexdigest()[:12], 16))


def token_error(service, user_id, token):
    """None when the token is the one the backend holds for the service."""
    p = folder("tokens.json")
    held = (__main__.read_json(p) if os.path.isfile(p) else {}).get(service)
    if not held or held.get("userId") != user_id or held.get("token") != token:
        return {"nverror": "error 400: invalid %s access for user %s" % (service, user_id)}
    return None


def facebook(handler, q):
    err = token_error("facebook", q.get("userId"), q.get("atk"))
    if err:
        return handler.send_body(200, err)
    limit = int(q.get("limit") or 25)
    answer = {}
    for album in [a for a in (q.get("albumIds") or "").split(",") if a]:
        path = folder("facebook", album)
        if "/" in album or album.startswith(".") or not os.path.isdir(path):
            return handler.send_body(200, {"nverror": "album %s not found" % album})
        photos = []
        for name in listing(path, IMAGES)[:limit]:
            stem = os.path.splitext(name)[0]
            photo = {"id": "%s_%s" % (album, stem), "source": file_url(handler, "facebook", album, name),
                     "created_time": time.strftime("%Y-%m-%dT%H:%M:%S+0000", time.gmtime(os.path.getmtime(os.path.join(path, name)))),
                     "from": {"id": q.get("userId")}}
            caption = read_text(os.path.join(path, stem + ".txt"))
            if caption and q.get("detail") == "true":
                photo["name"] = caption
            photos.append(photo)
        answer[album] = {"photos": {"data": photos}}
    handler.send_body(200, answer)


def instagram(handler, q):
    err = token_error("instagram", q.get("userId"), q.get("atk"))
    if err:
        return handler.send_body(200, err)
    user = q.get("user") or ""
    path = folder("instagram", user)
    if not user or "/" in user or user.startswith(".") or not os.path.isdir(path):
        return handler.send_body(200, {"nverror": "user %s not found" % user})
    pic = file_url(handler, "instagram", user, "profile.png") if os.path.isfile(os.path.join(path, "profile.png")) else None
    tag = (q.get("tag") or "").lstrip("#").lower()
    data = []
    for name in listing(path, IMAGES):
        if name == "profile.png":
            continue
        stem = os.path.splitext(name)[0]
        caption = read_text(os.path.join(path, stem + ".txt")) or ""
        tags = [t.lower() for t in re.findall(r"#(\w+)", caption)]
        if tag and tag not in tags:
            continue
        data.append({"id": "%s_%s" % (user, stem), "type": "image",
                     "created_time": str(int(os.path.getmtime(os.path.join(path, name)))),
                     "images": {"standard_resolution": {"url": file_url(handler, "instagram", user, name)}},
                     "caption": {"text": caption}, "tags": tags, "likes": {"count": 0}, "comments": {"count": 0},
                     "user": {"id": numeric_id(user), "username": user, "profile_picture": pic}})
    handler.send_body(200, {"data": data[:int(q.get("count") or 20)]})


YAMMER = "https://www.yammer.com/"


def yammer_messages(handler, q):
    err = token_error("yammer", q.get("userId"), q.get("atk"))
    if err:
        return handler.send_body(200, err)
    kind = q.get("messageType") or "messages"
    path = folder("yammer", kind)
    if "/" in kind or kind.startswith(".") or not os.path.isdir(path):
        return handler.send_body(200, {"error": "no messages of type %s" % kind})
    messages, users = [], {}
    for name in listing(path, (".txt",))[:int(q.get("limit") or 10)]:
        stem = name[:-4]
        lines = read_text(os.path.join(path, name)).split("\n", 1)
        sender = lines[0].strip()
        users[sender] = numeric_id(sender)
        images = [n for n in sorted(os.listdir(path)) if n.startswith(stem) and n.lower().endswith(IMAGES)]
        messages.append({"id": numeric_id(kind + "/" + stem),
                         "created_at": time.strftime("%Y/%m/%d %H:%M:%S +0000", time.gmtime(os.path.getmtime(os.path.join(path, name)))),
                         "sender_id": users[sender], "body": {"plain": lines[1].strip() if len(lines) > 1 else ""},
                         "attachments": [{"type": "image", "download_url": YAMMER + "api/v1/uploaded_files/%s/%s/download" % (quote(kind), quote(n))}
                                         for n in images]})
    references = [{"type": "user", "id": uid, "full_name": name,
                   "mugshot_url_template": YAMMER + "mugshot/{width}x{height}/" + quote(name) + ".png"} for name, uid in users.items()]
    handler.send_body(200, {"messages": messages, "references": references})


def yammer_media(handler, q):
    err = token_error("yammer", q.get("userId"), q.get("atk"))
    if err:
        return handler.send_body(403, err)
    try:
        url = base64.b64decode(q.get("burl") or "").decode("utf-8")
    except ValueError:
        url = ""
    m = re.match(re.escape(YAMMER) + r"api/v1/uploaded_files/([^/]+)/([^/]+)/download$", url)
    n = re.match(re.escape(YAMMER) + r"mugshot/\d+x\d+/([^/]+)$", url)
    if m:
        p = __main__.path_of(os.path.join("social", "yammer", unquote(m.group(1))), unquote(m.group(2)))
    elif n:
        p = __main__.path_of(os.path.join("social", "yammer", "users"), unquote(n.group(1)))
    else:
        p = None
    send_file(handler, p, url)


def tweets(handler, q, search):
    bearer = (handler.headers.get("Authorization") or "").replace("Bearer ", "")
    p = folder("tokens.json")
    held = (__main__.read_json(p) if os.path.isfile(p) else {}).get("twitter") or {}
    if bearer and bearer != held.get("token"):
        return handler.send_body(401, {"nverror": "error 400: invalid twitter access"})
    path = folder("twitter")
    words = [w.lower() for w in (q.get("q") or "").split()]
    result = []
    for name in listing(path, (".txt",)):
        stem = name[:-4]
        lines = read_text(os.path.join(path, name)).split("\n", 1)
        user, text = lines[0].strip(), lines[1].strip() if len(lines) > 1 else ""
        if search and not all(w in text.lower() for w in words):
            continue
        if not search and user != held.get("userId"):
            continue
        photos = [n for n in (stem + ".png", stem + ".jpg") if os.path.isfile(os.path.join(path, n))]
        pic = file_url(handler, "twitter", "users", user + "_normal.png") \
            if os.path.isfile(os.path.join(path, "users", user + ".png")) else ""
        tid = numeric_id("tweet/" + stem)
        result.append({"id": int(tid), "id_str": tid, "full_text": text,
                       "created_at": time.strftime("%a %b %d %H:%M:%S +0000 %Y", time.gmtime(os.path.getmtime(os.path.join(path, name)))),
                       "user": {"id": int(numeric_id(user)), "screen_name": user, "profile_image_url": pic},
                       "entities": {"urls": [], "media": [{"type": "photo", "media_url": file_url(handler, "twitter", n)} for n in photos]}})
    result = result[:int(q.get("count") or 15)]
    handler.send_body(200, {"statuses": result} if search else result)


def send_file(handler, p, what):
    if p is None:
        return handler.error(404, "%s not found" % what)
    if handler.not_modified(os.path.getmtime(p)):
        return
    ext = p.rsplit(".", 1)[-1].lower()
    with open(p, "rb") as f:
        handler.send_body(200, f.read(), __main__.MEDIA_TYPES.get(ext, "application/octet-stream"), mtime=os.path.getmtime(p))


def social_file(handler, names):
    # users/{name}_normal.png is the small form of users/{name}.png (Twitter's profile image naming)
    names = [n.replace("_normal.", ".") for n in names]
    if not names or any(n in ("", "..") or n.startswith(".") or "/" in n for n in names):
        return handler.error(404, "no such file")
    send_file(handler, __main__.path_of(os.path.join("social", *names[:-1]), names[-1]), "/".join(names))


class Tunnelled(__main__.Handler):
    """The requests inside a CONNECT tunnel, already TLS: no sniffing."""

    def setup(self):
        socketserver.StreamRequestHandler.setup(self)


def do_connect(self):
    host = self.path.split(":")[0]
    if host not in TUNNEL_HOSTS or __main__.TLS is None:
        return self.error(502, "no tunnel to %s (the stand-in serves %s with --cert)" % (self.path, ", ".join(TUNNEL_HOSTS)))
    self.send_response(200, "Connection established")
    self.end_headers()
    self.wfile.flush()
    tls = __main__.TLS.wrap_socket(self.connection, server_side=True)
    Tunnelled(tls, self.client_address, self.server)
    self.close_connection = True


__main__.Handler.do_CONNECT = do_connect


def handle(handler, parts):
    if parts[:3] == ["PlayerBackend", "social", "facebook"] and parts[3:] == ["albumPhotos"]:
        facebook(handler, handler.params())
    elif parts[:3] == ["PlayerBackend", "social", "instagram"] and parts[3:] == ["recentMedia"]:
        instagram(handler, handler.params())
    elif parts[:3] == ["PlayerBackend", "social", "yammer"] and parts[3:] == ["messages"]:
        yammer_messages(handler, handler.params())
    elif parts[:3] == ["PlayerBackend", "social", "yammer"] and parts[3:] == ["media"]:
        yammer_media(handler, handler.params())
    elif parts[:1] == ["1.1"] and parts[1:] in (["search", "tweets.json"], ["statuses", "user_timeline.json"]):
        tweets(handler, handler.params(), parts[1] == "search")
    elif parts[:2] == ["social", "files"]:
        social_file(handler, parts[2:])
    else:
        return False
    return True
