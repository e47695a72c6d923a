"""Bug-report server stand-in (routes for stubs/server/server.py).

POST api/auth/in           JSON {"username","password"} checked against users.json (loginName/password);
                           200 {"result":"OK"} with Set-Cookie: bugreport.session=<token>, else 401.
POST bugreport/submit      ?description=...; multipart/form-data with the file part "binaryFile"; needs the
                           cookie of a login. Stores bugreports/<id>/<filename> and description.txt,
                           answers {"id":<id>,"link":<URL of the report>}; without a valid cookie 401.
GET  bugreport/<id>/<file> The stored files of a report (the link points here).
"""
import __main__
import email.parser
import email.policy
import hashlib
import json
import os
from urllib.parse import parse_qs, urlsplit

COOKIE = "bugreport.session"


def token(user):
    return hashlib.sha256(("bug-report session:%s:%s" % (user.get("loginName"), user.get("password"))).encode()).hexdigest()


def users():
    p = os.path.join(__main__.ROOT, "users.json")
    if not os.path.isfile(p):
        return []
    with open(p, encoding="utf-8") as f:
        return json.load(f).get("users", [])


def cookie_user(handler):
    for part in (handler.headers.get("Cookie") or "").split(";"):
        name, _, value = part.strip().partition("=")
        if name == COOKIE:
            for u in users():
                if token(u) == value:
                    return u
    return None


def body(handler):
    n = int(handler.headers.get("Content-Length") or 0)
    if n:
        return handler.rfile.read(n)
    if (handler.headers.get("Transfer-Encoding") or "").lower() != "chunked":
        return b""
    data = b""
    while True:
        size = int(handler.rfile.readline().split(b";")[0], 16)
        if size == 0:
            handler.rfile.readline()
            return data
        data += handler.rfile.read(size)
        handler.rfile.readline()


def login(handler):
    try:
        creds = json.loads(body(handler).decode("utf-8"))
    except ValueError:
        return handler.error(400, "login body is not JSON")
    for u in users():
        if u.get("loginName") == creds.get("username") and u.get("password") == creds.get("password"):
            return handler.send_body(200, {"result": "OK", "user": u.get("loginName")},
                                     headers=[("Set-Cookie", "%s=%s; Path=/; HttpOnly" % (COOKIE, token(u)))])
    return handler.error(401, "wrong user or password")


def submit(handler):
    user = cookie_user(handler)
    if user is None:
        return handler.error(401, "not logged in")
    raw = body(handler)
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + handler.headers.get("Content-Type", "").encode() + b"\r\n\r\n" + raw)
    files = [p for p in msg.iter_parts() if p.get_param("name", header="content-disposition") == "binaryFile"] \
        if msg.is_multipart() else []
    if not files:
        return handler.error(400, "no binaryFile part")
    folder = os.path.join(__main__.ROOT, "bugreports")
    os.makedirs(folder, exist_ok=True)
    report_id = str(len(os.listdir(folder)) + 1)
    while os.path.exists(os.path.join(folder, report_id)):
        report_id = str(int(report_id) + 1)
    os.makedirs(os.path.join(folder, report_id))
    name = os.path.basename(files[0].get_filename() or "debugInfo.zip")
    with open(os.path.join(folder, report_id, name), "wb") as f:
        f.write(files[0].get_payload(decode=True))
    description = parse_qs(urlsplit(handler.path).query).get("description", [""])[0]
    with open(os.path.join(folder, report_id, "description.txt"), "w", encoding="utf-8") as f:
        f.write("user: %s\n%s\n" % (user.get("loginName"), description))
    host = handler.headers.get("Host") or "127.0.0.1"
    return handler.send_body(200, {"id": report_id, "link": "http://%s/bugreport/%s/%s" % (host, report_id, name)})


def handle(handler, parts):
    if parts == ["api", "auth", "in"] and handler.command == "POST":
        login(handler)
        return True
    if parts == ["bugreport", "submit"] and handler.command == "POST":
        submit(handler)
        return True
    if len(parts) == 3 and parts[0] == "bugreport" and handler.command == "GET":
        p = os.path.join(__main__.ROOT, "bugreports", os.path.basename(parts[1]), os.path.basename(parts[2]))
        if not os.path.isfile(p):
            handler.error(404, "no such report file")
        else:
            with open(p, "rb") as f:
                handler.send_body(200, f.read(), ctype="application/octet-stream")
        return True
    return False
