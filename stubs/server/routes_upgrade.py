"""Upgrade server stand-in (routes for stubs/server/server.py).

GET upgrade/versions.json  {"latest": <highest version>} over the packages in DIR/upgrade, named
                           <flavour>-<dev|rel>-<version>.apk (e.g. evbetia-rel-1.2.apk); 404 when there is none.
GET upgrade/<name>.apk     The package's bytes (application/vnd.android.package-archive).
"""
import __main__
import os
import re

APK = re.compile(r"^[\w.]+-(dev|rel)-([0-9][0-9A-Za-z.\-]*)\.apk$")


def version_key(version):
    return [int(p) for p in re.split(r"[.\-]+", version.replace("-SNAPSHOT", "-0")) if p.isdigit()]


def handle(handler, parts):
    if len(parts) != 2 or parts[0] != "upgrade" or handler.command != "GET":
        return False
    folder = os.path.join(__main__.ROOT, "upgrade")
    names = os.listdir(folder) if os.path.isdir(folder) else []
    if parts[1] == "versions.json":
        versions = [APK.match(n).group(2) for n in names if APK.match(n)]
        if not versions:
            handler.error(404, "no packages in upgrade/")
        else:
            handler.send_body(200, {"latest": max(versions, key=version_key)})
        return True
    if parts[1] in names and APK.match(parts[1]):
        with open(os.path.join(folder, parts[1]), "rb") as f:
            handler.send_body(200, f.read(), ctype="application/vnd.android.package-archive")
    else:
        handler.error(404, "no package " + parts[1])
    return True
